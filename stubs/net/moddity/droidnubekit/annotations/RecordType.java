// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the record type
// annotation of a model class.
package net.moddity.droidnubekit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RecordType {
    String value();
}
