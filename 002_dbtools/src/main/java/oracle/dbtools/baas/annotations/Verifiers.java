/*
 * A runtime-retained type annotation, so servlet code can read the ordered verifier classes by
 * reflection.
 */
package oracle.dbtools.baas.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.baas.BAASVerifier;

/**
 * The verifiers that a BAAS servlet runs, in order, before it handles a request.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Verifiers {
  /**
   * Array order is the order in which the checks run.
   */
  Class<? extends BAASVerifier>[] value();
}
