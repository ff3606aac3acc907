/*
 * Builds two JPQL queries from strings for one page of an entity class. One returns the page's
 * rows, ordered by the id field; the other counts every matching row. Both queries share the same
 * from and where text and the same parameters.
 */
package com.tandbergtv.neptune.realm.search;

import com.tandbergtv.neptune.realm.persist.SearchMetadata;
import com.tandbergtv.neptune.realm.persist.SearchResult;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Pages through the entities of one class in id order.
 */
public class EntitySearchService<T> {

    private final Class<T> entityClass;

    private final String idFieldName;

    public EntitySearchService(Class<T> entityClass, String idFieldName) {
        this.entityClass = entityClass;
        this.idFieldName = idFieldName;
    }

    /**
     * The condition, if any, is JPQL on the alias; its values come in as named parameters.
     */
    public SearchResult getSearchResult(EntityManager entityManager, String alias, String condition,
            Map<String, Object> parameters, SearchMetadata searchMetadata) {
        // The entity name is the class's simple name, which works as long as the entity keeps its
        // default name. For example, Component with alias c and condition c.name = :name gives
        // from Component c where c.name = :name.
        String from = " from " + entityClass.getSimpleName() + " " + alias
                + (condition == null ? "" : " where " + condition);
        Query query = entityManager.createQuery("select " + alias + from + " order by " + alias + "." + idFieldName);
        Query count = entityManager.createQuery("select count(" + alias + ")" + from);
        if (parameters != null) {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                query.setParameter(parameter.getKey(), parameter.getValue());
                count.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
        // firstRow is zero-based. For example, firstRow 20 and pageSize 10 return the 21st to 30th
        // rows, while the count still covers every match.
        query.setFirstResult(searchMetadata.getFirstRow());
        query.setMaxResults(searchMetadata.getPageSize());
        // JPQL count comes back as a Number, which is turned into a long here.
        return new SearchResult(query.getResultList(), ((Number) count.getSingleResult()).longValue());
    }
}
