/*
 * A Gson exclusion strategy that drops every field carrying the annotation type given to the
 * constructor, while never skipping whole classes. Whether it applies to serialization,
 * deserialization or both depends on how it is registered with a builder.
 */
package com.selrinia.cm.gson;

import com.selrinia.cm.annotation.Internal;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;

@Internal
public class AnnotationExclusionStrategy implements ExclusionStrategy {
    private final Class<? extends Annotation> mAnnotationClass;

    public AnnotationExclusionStrategy(Class<? extends Annotation> annotationClass) {
        mAnnotationClass = annotationClass;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(mAnnotationClass) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
