/*
 * Collapsible panel: a header holds a clickable title label and a toolbar, and a client panel
 * below it is visible only while expanded. Clicking the title calls setExpanded, which swaps the
 * title icon, shows or hides the client panel, adjusts the section's height and then notifies
 * registered SectionListener objects with a SectionEvent. Callers put content into
 * getClientPanel() and add actions or buttons to the toolbar.
 */
package and.swing.section;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class Section extends JPanel {
  private static final long serialVersionUID = 1L;
  private JPanel topPanel;
  private JLabel titleLabel;
  private JPanel clientPanel;
  private Icon expandedIcon;
  private Icon collapseIcon;
  private boolean expanded = false;
  /**
   * Whole section height saved at collapse and restored on the next expand; it stays 0 until the
   * first collapse.
   */
  private int clientHeight;
  private JToolBar toolBar;

  public Section() {
    this("", false);
  }

  public Section(String title) {
    this(title, false);
  }

  public Section(String title, boolean expanded) {
    // Set before the parts are built, because the client panel's visibility and the title icon are
    // read from it.
    this.expanded = expanded;
    setLayout(new BorderLayout());
    // The icons must be loaded before getTopPanel runs, since building the title label picks one
    // of them.
    expandedIcon = new ImageIcon(getClass().getResource("/and/swing/section/expanded.gif"));
    collapseIcon = new ImageIcon(getClass().getResource("/and/swing/section/collapse.gif"));
    add(getTopPanel(), BorderLayout.NORTH);
    add(getClientPanel(), BorderLayout.CENTER);
    setTitle(title);
  }

  public JPanel getClientPanel() {
    if (clientPanel == null) {
      clientPanel = new JPanel(new BorderLayout());
      clientPanel.setVisible(isExpanded());
    }
    return clientPanel;
  }

  public JButton add(Action action) {
    JButton button = getToolBar().add(action);
    // Only buttons created from actions get their border turned off; a button passed to
    // add(JButton) keeps its own.
    button.setBorderPainted(false);
    return button;
  }

  public void add(JButton button) {
    getToolBar().add(button);
  }

  protected Component getTopPanel() {
    if (topPanel == null) {
      topPanel = createTopPanel();
    }
    return topPanel;
  }

  /**
   * Overridable; the default places the title in the center and the toolbar on the right.
   */
  protected JPanel createTopPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTitleLabel(), BorderLayout.CENTER);
    panel.add(getToolBar(), BorderLayout.EAST);
    return panel;
  }

  public JToolBar getToolBar() {
    if (toolBar == null) {
      toolBar = createToolBar();
    }
    return toolBar;
  }

  private static JToolBar createToolBar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setBorderPainted(false);
    toolbar.setFloatable(false);
    toolbar.setRollover(true);
    return toolbar;
  }

  protected JLabel getTitleLabel() {
    if (titleLabel == null) {
      titleLabel = new JLabel();
      // Copies the section's font at creation; later font changes reach the label through setFont.
      titleLabel.setFont(getFont());
      titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      titleLabel.setIcon(isExpanded() ? getExpandedIcon() : getCollapseIcon());
      titleLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          changeState();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          titleLabel.setForeground(Color.blue);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          // Restores the section's foreground, not whatever color the label had before.
          titleLabel.setForeground(getForeground());
        }
      });
    }
    return titleLabel;
  }

  protected void changeState() {
    setExpanded(!isExpanded());
  }

  public String getTitle() {
    return getTitleLabel().getText();
  }

  public void setTitle(String title) {
    getTitleLabel().setText(title);
  }

  /**
   * No-op when the state is unchanged, so listeners only hear real changes.
   */
  public void setExpanded(boolean expanded) {
    if (this.expanded != expanded) {
      getClientPanel().setVisible(expanded);
      if (expanded) {
        getTitleLabel().setIcon(expandedIcon);
        if (clientHeight > 0) {
          setSize(getWidth(), clientHeight);
        }
      } else {
        getTitleLabel().setIcon(collapseIcon);
        // A section 200 pixels tall with a 150-pixel client panel shrinks to 50 and remembers 200
        // for the next expand.
        clientHeight = getHeight();
        setSize(getWidth(), getHeight() - getClientPanel().getHeight());
      }
      revalidate();
      // The flag changes after the layout work but before listeners run, so the event reports the
      // new state.
      this.expanded = expanded;
      fireSectionExpanded();
    }
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void addSectionListener(SectionListener x) {
    listenerList.add(SectionListener.class, x);
  }

  public void removeSectionListener(SectionListener x) {
    listenerList.remove(SectionListener.class, x);
  }

  protected void fireSectionExpanded() {
    // Carries the client panel's height as it is when the event fires.
    SectionEvent sectionEvent = new SectionEvent(this, isExpanded(), getClientPanel().getHeight());
    Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores class and listener in pairs; walking back from the last pair
    // notifies the most recently added listener first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == SectionListener.class) {
        ((SectionListener) listeners[i + 1]).sectionStateChange(sectionEvent);
      }
    }
  }

  public Icon getExpandedIcon() {
    return expandedIcon;
  }

  /**
   * The label is updated only when this icon is the one currently shown.
   */
  public void setExpandedIcon(Icon expandedIcon) {
    this.expandedIcon = expandedIcon;
    if (titleLabel != null && isExpanded()) {
      titleLabel.setIcon(expandedIcon);
    }
  }

  public Icon getCollapseIcon() {
    return collapseIcon;
  }

  public void setCollapseIcon(Icon collapseIcon) {
    this.collapseIcon = collapseIcon;
    if (titleLabel != null && !isExpanded()) {
      titleLabel.setIcon(collapseIcon);
    }
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    // The label is null until it has been created, so a font set during construction is picked up
    // later by getTitleLabel.
    if (titleLabel != null) {
      titleLabel.setFont(font);
    }
  }
}
