/*
 * Callback that Section notifies after each change of its expanded state.
 */
package and.swing.section;

import java.util.EventListener;

public interface SectionListener extends EventListener {
  public void sectionStateChange(SectionEvent sectionEvent);
}
