// Stand-in for the Mixin library's @Mixin: the classes a mixin applies to.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Mixin {
    /**
     * Required here, while Mixin's own value defaults to an empty array.
     */
    Class<?>[] value();
}
