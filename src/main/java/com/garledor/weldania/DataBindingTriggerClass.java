/*
 * Empty public class with no fields, methods or constructors.
 */
package com.garledor.weldania;

public class DataBindingTriggerClass {
}
