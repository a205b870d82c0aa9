/*
 * Hands out QueryDSL table paths for entity classes. The constructor builds an immutable map from
 * entity class to a factory function, and each factory closes over the injected
 * DatabaseNameHelper. A getMapping call looks up the factory by class and builds a fresh path with
 * the given alias. PageTrackingEntity is the only class registered.
 */
package com.dorveza.page.tracking.querydsl;

import com.dorveza.page.tracking.activeobjects.PageTrackingEntity;
import com.dorveza.page.tracking.querydsl.mappings.PageTrackingTable;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.mysema.query.sql.RelationalPathBase;

import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueryDSLMapper {

    /**
     * Keyed by exact Class object, so a subclass of a registered entity finds no factory.
     */
    private final Map<Class, Function<String, RelationalPathBase>> mappingSuppliersMap;

    private final DatabaseNameHelper databaseNameHelper;

    @Autowired
    public QueryDSLMapper(DatabaseNameHelper databaseNameHelper) {
        this.databaseNameHelper = databaseNameHelper;
        this.mappingSuppliersMap = initializeMappingSuppliers();
    }

    public <T> RelationalPathBase<T> getMapping(Class<T> clazz) {
        // The null alias is passed unchanged to the table constructor.
        return getMapping(clazz, null);
    }

    public <T> RelationalPathBase<T> getMapping(Class<T> clazz, String variable) {
        Function<String, RelationalPathBase> mappingSupplier = mappingSuppliersMap.get(clazz);
        // An unregistered class fails at call time, not at startup.
        if (mappingSupplier == null)
            throw new RuntimeException("There is no QueryDSL mapping for this class. You need to create one.");

        return mappingSupplier.apply(variable);
    }

    private ImmutableMap<Class, Function<String, RelationalPathBase>> initializeMappingSuppliers() {
        return ImmutableMap.<Class, Function<String, RelationalPathBase>>builder()
                .put(PageTrackingEntity.class, new Function<String, RelationalPathBase>() {
                    @Override
                    public RelationalPathBase apply(@Nullable String input) {
                        // A new table path per call, so two calls with different aliases can be
                        // used together in one query.
                        return new PageTrackingTable(databaseNameHelper, input);
                    }
                })
                .build();
    }
}
