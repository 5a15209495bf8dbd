// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties: a class with it takes data
// keys it has no field or setter for without a warning from the in-process object mapper.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
