package com.fensalor.persistence.manager;

/**
 * The entity manager factory handed out for a persistence unit.
 */
public class EntityManagerFactoryImpl {
}
