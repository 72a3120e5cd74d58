package com.swtdesigner.api.cmt;

import java.util.List;

/**
 * A node in a component tree with a model, a live instance, a parent and a root. getChildren
 * returns only direct children matching the class filter, while getAllChildren is not limited to
 * direct children. Both return an empty list, not null, when nothing matches.
 */
public interface CmtComponent {
  /**
   * @return <code>true</code> if this {@link CmtComponent} has a name.
   */
  boolean hasName();

  /**
   * @return name of this {@link CmtComponent}
   */
  String getName();

  // // // // // // // // // // // // // // // // // // // // // // // // // //
  //
  // Model
  //
  // // // // // // // // // // // // // // // // // // // // // // // // // //

  /**
   * @return model of this component.
   */
  Object getModel();

  // // // // // // // // // // // // // // // // // // // // // // // // // //
  //
  // Instance
  //
  // // // // // // // // // // // // // // // // // // // // // // // // // //

  /**
   * Returns resolved "live" (designer) instance of receiver.
   */
  Object getLiveInstance();

  // // // // // // // // // // // // // // // // // // // // // // // // // //
  //
  // Parent/Root
  //
  // // // // // // // // // // // // // // // // // // // // // // // // // //

  /**
   * @return parent of this model.
   */
  CmtComponent getParent();

  /**
   * @return root of this model tree.
   */
  CmtComponent getRoot();

  // // // // // // // // // // // // // // // // // // // // // // // // // //
  //
  // Models
  //
  // // // // // // // // // // // // // // // // // // // // // // // // // //

  /**
   * Returns direct child components matching the given filter as a list, or empty list if no match found.
   */
  List<CmtComponent> getChildren(Class<?> filter);

  /**
   * Returns all child components matching the given filter as a list, or empty list if no match found.
   */
  List<CmtComponent> getAllChildren(Class<?> filter);
}
