/*
 * Wraps the EntityManagerFactory that a JPA provider made and passes each call straight to it,
 * returning its result unchanged; nothing is cached or added here. The constructor is
 * package-private, so PersistenceUnitLoader builds one wrapper per unit and caches it by unit
 * name.
 */
package com.fensalor.persistence.manager;

import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * The EntityManagerFactory handed out for a persistence unit: every call goes to the
 * factory that the JPA provider made.
 */
public class EntityManagerFactoryImpl implements EntityManagerFactory {

    private EntityManagerFactory factory;

    /**
     * @param factory the provider's factory
     */
    EntityManagerFactoryImpl(EntityManagerFactory factory) {
        // The factory is not checked for null, so a null here only fails at the first forwarded
        // call.
        this.factory = factory;
    }

    public EntityManager createEntityManager() {
        return this.factory.createEntityManager();
    }

    /**
     * The raw map goes to the provider as given; how its entries combine with the unit's
     * properties is up to the provider.
     */
    public EntityManager createEntityManager(Map map) {
        return this.factory.createEntityManager(map);
    }

    public EntityManager createEntityManager(SynchronizationType type) {
        return this.factory.createEntityManager(type);
    }

    public EntityManager createEntityManager(SynchronizationType type, Map map) {
        return this.factory.createEntityManager(type, map);
    }

    public CriteriaBuilder getCriteriaBuilder() {
        return this.factory.getCriteriaBuilder();
    }

    public Metamodel getMetamodel() {
        return this.factory.getMetamodel();
    }

    public boolean isOpen() {
        return this.factory.isOpen();
    }

    /**
     * This closes the provider's factory itself, so every holder of this wrapper shares the closed
     * state, and PersistenceUnitLoader.close skips factories whose isOpen is already false.
     */
    public void close() {
        this.factory.close();
    }

    public Map<String, Object> getProperties() {
        return this.factory.getProperties();
    }

    public Cache getCache() {
        return this.factory.getCache();
    }

    public PersistenceUnitUtil getPersistenceUnitUtil() {
        return this.factory.getPersistenceUnitUtil();
    }

    public void addNamedQuery(String name, Query query) {
        this.factory.addNamedQuery(name, query);
    }

    /**
     * Because unwrap is passed through, it answers with the provider's objects and never with this
     * wrapper.
     */
    public <T> T unwrap(Class<T> cls) {
        return this.factory.unwrap(cls);
    }

    public <T> void addNamedEntityGraph(String name, EntityGraph<T> graph) {
        this.factory.addNamedEntityGraph(name, graph);
    }
}
