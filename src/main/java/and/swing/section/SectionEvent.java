/*
 * Event that Section passes to its SectionListener objects, carrying the section's new expanded
 * state and the client panel height at that moment.
 */
package and.swing.section;

import java.util.EventObject;

public class SectionEvent extends EventObject {
  private static final long serialVersionUID = 1L;
  private boolean expanded;
  private int expandedHeight;

  public SectionEvent(Object source, boolean expanded, int expandedHeight) {
    super(source);
    this.expanded = expanded;
    this.expandedHeight = expandedHeight;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public int getExpandedHeight() {
    return expandedHeight;
  }
}
