package com.fensalor.persistence.manager;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The test entity, packed into the EJB module by PersistenceTest.
 */
@Entity
public class Item {
    @Id
    public long id;
    public String name;
}
