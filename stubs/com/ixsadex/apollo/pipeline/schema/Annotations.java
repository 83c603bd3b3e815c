// Stand-in for the Ixsadex Fusion platform: the annotations that describe a data-source form.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotations {
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name();

    String title() default "";

    String description() default "";

    String defaultValue() default "";

    String[] hints() default {};
  }
}
