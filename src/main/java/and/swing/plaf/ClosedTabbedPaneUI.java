/*
 * Extends the basic tabbed pane look so that each closable tab shows a close icon near its
 * top-right corner, and tabs can be reordered by dragging. Tab widths grow to make room for the
 * icon, which is painted only on the selected or hovered tab, in its active form while the mouse
 * is over it. Mouse motion tracks which close icon is hovered and repaints just the affected
 * rectangles. A left click on a close icon removes the tab unless an EclipseTabbedPane owner
 * refuses, and press, drag and release move the pressed tab to the drop position. Hit tests shift
 * the mouse x by the tab viewport's scroll offset before comparing it with the layout's tab
 * rectangles.
 */
package and.swing.plaf;

import and.swing.EclipseTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

public class ClosedTabbedPaneUI extends BasicTabbedPaneUI {
  /**
   * Gap in pixels between the close icon and the tab's top and right edges; it is also added to
   * every tab's width, closable or not.
   */
  private final static int INDENT = 6;
  private EclipseTabbedPane eclipsePane;
  private MouseListener closeAndDragListener;
  private MouseMotionListener mouseMotionListener;
  private Color selectedColor;
  private Icon closeIcon;
  private Icon disableCloseIcon;
  /**
   * One rectangle reused by getCloseRect for every tab; each call overwrites its position, so a
   * caller must not keep it across calls.
   */
  private Rectangle closeRect;
  /**
   * Tab whose close icon is under the mouse, or -1; paintTab draws the active icon only for this
   * tab.
   */
  private int closeIndex;
  /**
   * Tab pressed with the left button and awaiting a drop, or -1 when no drag is in progress.
   */
  private int draggedTab = -1;
  /**
   * Shared by all instances, created once in installDefaults and shown on the pane while a tab is
   * dragged.
   */
  protected static Cursor draggedCursor;
  private JViewport viewport;

  public static ComponentUI createUI(JComponent c) {
    return new ClosedTabbedPaneUI();
  }

  @Override
  public void installUI(JComponent c) {
    super.installUI(c);
    // Without an EclipseTabbedPane, eclipsePane stays null, every tab counts as closable and
    // closing is never refused.
    if (tabPane instanceof EclipseTabbedPane) {
      eclipsePane = (EclipseTabbedPane) tabPane;
    }
  }

  @Override
  public void uninstallUI(JComponent c) {
    eclipsePane = null;
    super.uninstallUI(c);
  }

  @Override
  protected LayoutManager createLayoutManager() {
    return super.createLayoutManager();
  }

  @Override
  protected void installDefaults() {
    super.installDefaults();
    selectedColor = UIManager.getColor("TabbedPane.selected");
    if (selectedColor == null) {
      selectedColor = Color.decode("#A5CBF7");
    }
    closeIcon = new ImageIcon(getClass().getResource("/and/swing/plaf/resources/closetab.png"));
    disableCloseIcon = new ImageIcon(getClass().getResource("/and/swing/plaf/resources/closetab_disable.png"));
    // Only the icon's size is fixed here; getCloseRect sets the position for each tab.
    closeRect = new Rectangle(0, 0, closeIcon.getIconWidth(), closeIcon.getIconHeight());
    closeIndex = -1;
    if (draggedCursor == null) {
      draggedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }
  }

  /**
   * Cached after the first lookup; when it is null, callers treat the scroll offset as 0.
   */
  private JViewport getViewport() {
    if (viewport == null) {
      viewport = findViewport();
    }
    return viewport;
  }

  private JViewport findViewport() {
    for (int i = 0; i < tabPane.getComponentCount() - 1; i++) {
      Component c = tabPane.getComponent(i);
      if (c instanceof JViewport)
        return (JViewport) c;
    }
    return null;
  }

  @Override
  protected void uninstallDefaults() {
    selectedColor = null;
    closeIcon = null;
    disableCloseIcon = null;
    closeRect = null;
    super.uninstallDefaults();
  }

  @Override
  protected void installListeners() {
    super.installListeners();
    closeAndDragListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          int index = tabForCloseButton(e.getPoint());
          // closingTab lets the owner refuse the close; after removal the drag state is cleared
          // because the pressed tab no longer exists.
          if (index >= 0 && (eclipsePane == null || eclipsePane.closingTab(index))) {
            tabPane.removeTabAt(index);
            draggedTab = -1;
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (draggedTab >= 0) {
          // A drop onto the same tab, or outside the tab strip, leaves the order unchanged.
          int dest = tabForDrop(e.getPoint());
          if (dest >= 0 && dest != draggedTab) {
            Component component = tabPane.getComponentAt(draggedTab);
            String title = tabPane.getTitleAt(draggedTab);
            Icon icon = tabPane.getIconAt(draggedTab);
            String tip = tabPane.getToolTipTextAt(draggedTab);
            Component tabComponent = tabPane.getTabComponentAt(draggedTab);
            boolean enabled = tabPane.isEnabledAt(draggedTab);
            Color background = tabPane.getBackgroundAt(draggedTab);
            Color foreground = tabPane.getForegroundAt(draggedTab);
            // The tab is removed and then reinserted with its saved content and properties.
            // Removal shifts later indices down, so dest is clamped to the new count: with three
            // tabs, dropping tab 0 past the last one gives dest 3, clamped to 2, which appends it.
            tabPane.removeTabAt(draggedTab);
            dest = dest > tabPane.getTabCount() ? tabPane.getTabCount() : dest;
            tabPane.insertTab(title, icon, component, tip, dest);
            tabPane.setTabComponentAt(dest, tabComponent);
            tabPane.setEnabledAt(dest, enabled);
            tabPane.setBackgroundAt(dest, background);
            tabPane.setForegroundAt(dest, foreground);
            tabPane.setSelectedIndex(dest);
          }
          // Cleared whether or not the tab moved, so the next press starts a new drag.
          draggedTab = -1;
          tabPane.setCursor(Cursor.getDefaultCursor());
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          // The hovered tab becomes the drag source; a press outside every tab leaves it at -1.
          draggedTab = getRolloverTab();
        }
      }
    };
    tabPane.addMouseListener(closeAndDragListener);
    mouseMotionListener = new MouseMotionListener() {

      @Override
      public void mouseDragged(MouseEvent e) {
        if (draggedTab >= 0) {
          tabPane.setCursor(draggedCursor);
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // Tracks which close icon is under the pointer so that only that one is drawn active.
        setCloseIndex(tabForCloseButton(e.getPoint()));
      }
    };
    tabPane.addMouseMotionListener(mouseMotionListener);
  }

  @Override
  protected void uninstallListeners() {
    if (closeAndDragListener != null) {
      tabPane.removeMouseListener(closeAndDragListener);
      closeAndDragListener = null;
    }

    if (mouseMotionListener != null) {
      tabPane.removeMouseMotionListener(mouseMotionListener);
      mouseMotionListener = null;
    }

    super.uninstallListeners();
  }

  @Override
  protected void paintTab(Graphics g, int tabPlacement, Rectangle[] aRects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
    super.paintTab(g, tabPlacement, aRects, tabIndex, iconRect, textRect);
    if (canCloseTab(tabIndex)) {
      // Right-aligned inside the tab: a tab at x 100 and 80 wide with a 16-pixel icon puts the
      // icon at x 158, 6 pixels below the tab's top.
      int x = aRects[tabIndex].x + aRects[tabIndex].width - INDENT - closeIcon.getIconWidth();
      int y = aRects[tabIndex].y + INDENT;
      // Tabs that are neither selected nor hovered show no close icon at all.
      if (tabIndex == tabPane.getSelectedIndex() || getRolloverTab() == tabIndex) {
        if (tabIndex == closeIndex) {
          closeIcon.paintIcon(tabPane, g, x, y);
        } else {
          disableCloseIcon.paintIcon(tabPane, g, x, y);
        }
      }
    }
  }

  private void paintImmediately(int index) {
    // Only closable tabs are repainted, since only they change appearance on rollover. An index
    // of a tab just removed is skipped: rects may still hold it, but getTabBounds lays out anew.
    if (canCloseTab(index) && index >= 0 && index < tabPane.getTabCount()) {
      // getTabBounds shifts the tab's rectangle by the scroll offset into pane coordinates.
      tabPane.paintImmediately(getTabBounds(tabPane, index));
    }
  }

  /**
   * Repainting the old and new tabs at once makes the close icon appear on the tab just entered
   * and vanish from the tab just left.
   */
  @Override
  public void setRolloverTab(int index) {
    int oldIndex = getRolloverTab();
    if (index != oldIndex) {
      super.setRolloverTab(index);
      paintImmediately(oldIndex);
      paintImmediately(index);
    }
  }

  @Override
  protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
    // A closable tab measured at 60 pixels with a 16-pixel icon becomes 82 wide; an unclosable one
    // gets only the 6-pixel indent.
    return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + INDENT + calcCloseButtonWidth(tabIndex);
  }

  private int calcCloseButtonWidth(int tabIndex) {
    if (canCloseTab(tabIndex)) {
      return closeIcon.getIconWidth();
    }
    return 0;
  }

  private boolean canCloseTab(int tabIndex) {
    return eclipsePane != null ? eclipsePane.canCloseTab(tabIndex) : true;
  }

  /**
   * Places icon and text from the tab's left edge, shifted 4 pixels right plus the look's
   * selection shift, which keeps the right side free for the close icon.
   */
  @Override
  protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect,
      Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    iconRect.y = 0;
    iconRect.x = 0;
    textRect.y = 0;
    textRect.x = 0;
    View view = getTextViewForTab(tabIndex);
    if (view != null) {
      // layoutCompoundLabel reads the pane's "html" client property to measure HTML titles; it is
      // set only for this call and cleared afterwards.
      tabPane.putClientProperty("html", view);
    }
    SwingUtilities.layoutCompoundLabel(tabPane, metrics, title, icon, SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.CENTER,
        SwingConstants.TRAILING, tabRect, iconRect, textRect, textIconGap);
    tabPane.putClientProperty("html", null);
    int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected) + 4;
    int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
    iconRect.x += xNudge;
    iconRect.y += yNudge;
    textRect.x += xNudge;
    textRect.y += yNudge;
  }

  private int tabForCloseButton(Point p) {
    // rects lie in the coordinates of the scrolled tab strip, so the mouse x is shifted by the
    // viewport's scroll position.
    int x = p.x + (getViewport() != null ? getViewport().getViewPosition().x : 0);
    for (int i = 0; i < rects.length; i++) {
      if (rects[i].contains(x, p.y)) {
        // The first tab containing the point decides: a hit outside its close icon, or on a tab
        // that cannot close, gives -1.
        return canCloseTab(i) && getCloseRect(i).contains(x, p.y) ? i : -1;
      }
    }
    return -1;
  }

  /**
   * Returns the tab under the point, the tab count to append after the last tab, 0 to insert
   * before the first, or -1 for no drop.
   */
  private int tabForDrop(Point p) {
    int tabCount = tabPane.getTabCount();
    if (tabCount == 0)
      return -1;
    int x = p.x + (getViewport() != null ? getViewport().getViewPosition().x : 0);
    for (int i = 0; i < tabCount; i++) {
      if (rects[i].contains(x, p.y)) {
        return i;
      }
    }
    // Only points within the first tab's vertical band count: with tabs spanning x 0 to 300, a
    // drop at x 350 in that band returns the tab count.
    if (!(p.y < rects[0].y || p.y > rects[0].y + rects[0].height)) {
      if (x > rects[tabCount - 1].x) {
        return tabCount;
      } else if (x < rects[0].x) {
        return 0;
      }
    }

    return -1;
  }

  private void setCloseIndex(int index) {
    if (closeIndex != index) {
      // Close rectangles are in tab-strip coordinates; subtracting the scroll offset brings them
      // back to pane coordinates for repainting.
      int dx = getViewport() != null ? getViewport().getViewPosition().x : 0;
      int old = closeIndex;
      closeIndex = index;
      Rectangle r;
      // The bounds checks stop an index from a removed tab from reading past the end of rects.
      if (old >= 0 && old < rects.length) {
        r = getCloseRect(old);
        r.x -= dx;
        tabPane.paintImmediately(r);
      }

      if (closeIndex >= 0 && closeIndex < rects.length) {
        r = getCloseRect(closeIndex);
        r.x -= dx;
        tabPane.paintImmediately(r);
      }
    }
  }

  /**
   * Returns the shared closeRect placed at the same spot where paintTab draws the icon, or null
   * for an index outside rects.
   */
  private Rectangle getCloseRect(int index) {
    if (index >= 0 && index < rects.length) {
      closeRect.x = rects[index].x + rects[index].width - INDENT - closeIcon.getIconWidth();
      closeRect.y = rects[index].y + INDENT;
      return closeRect;
    }

    return null;
  }
}
