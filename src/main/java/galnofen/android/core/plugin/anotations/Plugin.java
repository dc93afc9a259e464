package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class; a preloaded plugin is created and initialised at boot, others on first
 * lookup.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
	/**
	 * When true, the plugin is created and initialised at boot, not on first lookup.
	 */
	boolean preload() default false;

	String version() default "1.0";
}
