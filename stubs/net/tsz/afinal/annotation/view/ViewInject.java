/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a FinalActivity field to be filled with findViewById(id) by setContentView.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	/**
	 * This stub declares only id. afinal's ViewInject also takes click and other listener method
	 * names.
	 */
	int id();
}
