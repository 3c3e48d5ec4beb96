/*
 * An empty class with no fields or methods beyond the default constructor.
 */
package com.wh2007.include.size;

public class BaseModel {

}
