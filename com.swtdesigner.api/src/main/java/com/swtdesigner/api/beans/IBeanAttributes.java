package com.swtdesigner.api.beans;

/**
 * Attribute interface for beans.
 */
public interface IBeanAttributes {
  /**
   * Shared by SWT_STYLE and PROPERTY_PREFIX, so changing it renames every key built from it, e.g.
   * IMPORTANT_PROPERTY is "com.swtdesigner.property.important". EXPLICIT_PROPERTY_CHANGE and
   * IS_CONTAINER do not use it and stay unchanged.
   */
  String DESIGNER_PREFIX = "com.swtdesigner.";
  
  /**
   * Use this attribute of bean ("Boolean.TRUE") to declare that bean explicitly fires property change event
   * for all properties of this bean.
   */
  String EXPLICIT_PROPERTY_CHANGE = "EXPLICIT_PROPERTY_CHANGE";
  
  /**
   * Attribute for bean ("Boolean.TRUE") - means it is container.
   */
  String IS_CONTAINER = "isContainer";
  
  /**
   * Value of this attribute of bean (Integer) is SWT style.
   */
  String SWT_STYLE = DESIGNER_PREFIX + "swt.style";
  
  // // // // // // // // // // // // // // // // // // // // // // // // // //
  //
  // Property attributes (as attributes of beans).
  //
  // // // // // // // // // // // // // // // // // // // // // // // // // //
  String PROPERTY_PREFIX = DESIGNER_PREFIX + "property.";
  
  /**
   * Boolean property attribute of bean (value must be "java.lang.Boolean"), is property important to show first.
   */
  String IMPORTANT_PROPERTY = PROPERTY_PREFIX + "important";
  /**
   * Collection of properties that should be shown as important.
   */
  String IMPORTANT_PROPERTIES = PROPERTY_PREFIX + "important.names";
  /**
   * Boolean property attribute of bean (value must be "java.lang.Boolean"), is property required to specify.
   */
  String REQUIRED_PROPERTY = PROPERTY_PREFIX + "required";
  /**
   * Collection of properties that should be shown as required.
   */
  String REQUIRED_PROPERTIES = PROPERTY_PREFIX + "required.names";
}
