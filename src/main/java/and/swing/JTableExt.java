/*
 * Extends JTable with single-row selection, numeric renderers and validating number editors, a
 * right-click header menu that opens a column settings dialog, and different backgrounds for
 * editable and read-only cells. It also adds per-column text-length listeners on the editor,
 * column width helpers driven by flag bits, header tooltips, and find calls handed to a Finder.
 * Every constructor runs initialize, which installs the renderers, editors, header mouse listener
 * and key handling. Swing then calls prepareEditor and prepareRenderer for each cell.
 * prepareEditor moves a single length listener from one editor component to the next, tracked in
 * lengthListener and lengthListenerOwner.
 */
package and.swing;

import and.actions.BaseAction;
import and.finder.FindParams;
import and.finder.Finder;
import and.properties.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class JTableExt extends JTable implements Finder
{
	private static final long serialVersionUID = 1L;
	/**
	 * Bit flags combined per column in a props array. wpFixed is 3, so it pins both the minimum
	 * and maximum width. wpHeader and wpCellData select header-based sizing in
	 * setColumnWidths(int[], int[]) and resetColumnsWidth.
	 */
	public static final int wpNone = 0x00;
	public static final int wpMin = 0x01;
	public static final int wpMax = 0x02;
	public static final int wpFixed = wpMin | wpMax;
	public static final int wpHeader = 0x04;
	public static final int wpCellData = 0x08;
	
	/**
	 * Built lazily by getFinder when nothing has been set.
	 */
	private Finder finder;
	
	/**
	 * While this is null, prepareRenderer leaves cell backgrounds exactly as the renderer set
	 * them.
	 */
	private Color notEditedColor;
	private Color selectedEditedColor;

	/**
	 * Indexed by model column. A positive entry puts a LengthKeyListener built with that value on
	 * the editor. An entry of zero or less, or a column past the array's end, gets none.
	 */
	private int[] columnLengths;
    /**
     * At most one listener is attached at a time, because prepareEditor removes the previous one
     * before adding another.
     */
    private KeyListener lengthListener;
    // The editor component that lengthListener was added to.
    private Component lengthListenerOwner;
	
	/**
	 * The header is sized to headerSize pixels high; its width of 0 is left to the layout.
	 * Tooltips are applied through the JTableHeaderExt that createDefaultTableHeader installed,
	 * and widths come from the model and are fixed at both minimum and maximum.
	 */
	public static JTableExt createTable(AbstractTableModelEx tm, int headerSize) {
		final JTableExt table = new JTableExt(tm);
		table.setNotEditedColor(SystemColor.window);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setPreferredSize(new Dimension(0, headerSize));
		table.setColumnToolTips(tm.getColumnTips());
    	table.getTableHeader().setDefaultRenderer(new JTableHeaderRendererExt());
		table.setColumnWidths(tm.getColumnWidths());
		return table;
	}

	public void setColumnLengths(final int[] columnLengths_) {
	    columnLengths = columnLengths_;
	}
	
	/**
	Ширина колонок (те же номера что в tablemodelex)
	*/
	private int[] widthsProps = null;
	/**
	 * widthsProps is stored by setColumnWidths(int[], int[]) when its prop argument is non-null,
	 * and by resetColumnsWidth(int[]). The no-argument resetColumnsWidth reads it, so one of those
	 * calls must come first.
	 */
	private int[] widths = null;
	private TableColumnModel initColumnModel;

	/**
	Надо ли переделывать columnModel
	 */
	private boolean reformColumnModel;

    public JTableExt() {
		super();
		initialize();
	}
    
    public JTableExt(TableModel tableModel, TableColumnModel columnModel) {
        super(tableModel, columnModel);
        initialize();
    }
    
	public JTableExt(TableModel tableModel) {
		super(tableModel);
		initialize();
	}
	
	/**
	 * Runs after the JTable constructor in every constructor, so the table's UI, header and models
	 * already exist here.
	 */
	protected void initialize() {
	    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    setDefaultRenderers();
	    JTableHeader h = getTableHeader();
	    // A right-button click anywhere on the header opens the menu at the click point, relative
	    // to the header component.
	    h.addMouseListener(new MouseAdapter()
	    {
	    	public void mouseClicked(MouseEvent e)
	    	{
	            if (e.getButton() == MouseEvent.BUTTON3)
	            {
                    getHeaderTableMenuPopup().show((Component) e.getSource(), e.getX(), e.getY());
	            }
	        }
	    });
	    installListeners();
	}
	
	private JPopupMenu headerTableMenuPopup;
	
	/**
	 * The popup and its single action are created on first use and then reused.
	 */
	private JPopupMenu getHeaderTableMenuPopup()
	{
	    if (headerTableMenuPopup == null) 
	    {
	        headerTableMenuPopup = new JPopupMenu();
	        headerTableMenuPopup.add(getSettingColumnAction());
	    }
	    return headerTableMenuPopup;
	}
	
	private BaseAction settingColumnAction;
	
	private Action getSettingColumnAction()
	{
		if(settingColumnAction == null)
		{
			settingColumnAction = new BaseAction("Настройка колонок") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The table must sit inside a Frame, because the window ancestor is cast to one
				// and becomes the dialog's owner.
				final Frame f = (Frame) SwingUtilities.getWindowAncestor(JTableExt.this);
				final ColumnSettingDlg dlg = new ColumnSettingDlg(f, JTableExt.this);
				dlg.setVisible(true);
				// The layout is redone only when the dialog was closed with OK, which presumably
				// changed the columns.
				if (dlg.isOk())
				{
					JTableExt.this.revalidate();
					JTableExt.this.repaint();
				}
			}

			@Override
			public Resources getResource() {
				return null;
			}
			};
			settingColumnAction.setCaption("Настройка колонок");
		}
		return settingColumnAction;
	}
	
	@Override
	protected TableColumnModel createDefaultColumnModel() {
		return new DefaultTableColumnModelExt();
	}
	
	/**
	 * Replaces the shared renderer for Double and Float columns; the default allows
	 * MAXIMUM_FRACTION_DIGITS (11).
	 */
	public void setMaxFractionDigits(int digits)
	{
		final TableCellRenderer renderer = new DoubleRenderer(digits);
		setDefaultRenderer(Double.class, renderer);
		setDefaultRenderer(Float.class, renderer);
	}

	public static final int MAXIMUM_FRACTION_DIGITS = 11;

	/**
	 * Adds the Ctrl+Space ShowEditorAction and a key listener for Enter and Tab. At the table's
	 * edges that listener consumes the key and stops any edit, which keeps the table's own Enter
	 * or Tab binding from moving the selection.
	 */
	protected void installListeners()
	{
		addAction(new ShowEditorAction());
		
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
            	if (e.getKeyCode() == KeyEvent.VK_ENTER)
            	{
					if (e.isShiftDown())
					{
						// Shift+Enter on the first row stays there. For example, with 5 rows and
						// row 0 selected, the key is consumed and any edit is committed or refused
						// by the editor.
						if (JTableExt.this.getSelectedRow() == 0)
						{
							e.consume();
			                if (JTableExt.this.isEditing())
			                	JTableExt.this.getCellEditor().stopCellEditing();
						}
					}
					else
					{
						// A plain Enter on the last row (row 4 of 5) stops as well. Any other
						// modifier, such as Ctrl, makes getModifiers non-zero, so that key passes
						// through untouched.
						if (e.getModifiers() == 0 && JTableExt.this.getSelectedRow() == getRowCount()-1)
						{
							e.consume();
			                if (JTableExt.this.isEditing())
			                	JTableExt.this.getCellEditor().stopCellEditing();
						}
					}
				}
            	else if (e.getKeyCode() == KeyEvent.VK_TAB)
            	{
					if (e.isShiftDown())
					{
						// Tab stops only at the very first cell for Shift+Tab, and only at the
						// very last cell for a plain Tab.
						if (JTableExt.this.getSelectedRow() == 0 && JTableExt.this.getSelectedColumn() == 0)
						{
							e.consume();
			                if (JTableExt.this.isEditing())
			                	JTableExt.this.getCellEditor().stopCellEditing();
						}
					}
					else
					{
						if (e.getModifiers() == 0 && JTableExt.this.getSelectedRow() == getRowCount()-1 && JTableExt.this.getSelectedColumn() == getColumnCount()-1)
						{
							e.consume();
			                if (JTableExt.this.isEditing())
			                	JTableExt.this.getCellEditor().stopCellEditing();
						}
					}
				}
            };
        });
	}
	
	/**
	 * Opens the editor on the selected cell. addAction binds it to Ctrl+Space under the command
	 * name "show_editor".
	 */
	private class ShowEditorAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public ShowEditorAction()
		{
            putValue(Action.ACTION_COMMAND_KEY, "show_editor"); 
            putValue(Action.NAME, "show_editor"); 
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK));
		}
		
        public void actionPerformed(ActionEvent e) 
        {
        	showEditor();
        }
	}
	
	/**
	 * The action must carry both a command key and an accelerator. The name links the input-map
	 * entry to the action-map entry, and getInputMap() is the map used when the table itself has
	 * focus.
	 */
	public void addAction(Action action)
	{
        Object name = action.getValue(Action.ACTION_COMMAND_KEY); 
		getActionMap().put(name, action);
		getInputMap().put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), name);
	}

	/**
	 * A null action, or one without a command name, is ignored.
	 */
	public void removeAction(Action action)
	{
		if(action != null)
		{
	        Object name = action.getValue(Action.ACTION_COMMAND_KEY);
	        if(name != null)
	        {
				getActionMap().remove(name);
				getInputMap().remove((KeyStroke)action.getValue(Action.ACCELERATOR_KEY));
	        }
		}
	}

	/**
	 * Installing JTableHeaderExt is what lets the tooltip methods below work, since they do
	 * nothing for any other header class.
	 */
	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeaderExt(columnModel);
	}

	/**
	 * Double and Float columns share one right-aligned renderer and one DoubleEditor. The table's
	 * existing Number editor, which must be a DefaultCellEditor, only gains a
	 * NumericFieldListener.
	 */
	protected void setDefaultRenderers()
	{
		final TableCellRenderer renderer = new DoubleRenderer();
		setDefaultRenderer(Double.class, renderer);
		setDefaultRenderer(Float.class, renderer);

		final DefaultCellEditor numberEditor = (DefaultCellEditor) getDefaultEditor(Number.class);
		numberEditor.getComponent().addKeyListener(new NumericFieldListener());
		final DefaultCellEditor editor = new DoubleEditor();

		setDefaultEditor(Double.class, editor);
		setDefaultEditor(Float.class, editor);
	}

	@Override
	public void setFont(final Font font) {
		super.setFont(font);
		// The header can be absent, for example after setTableHeader(null), so it is checked
		// before its font is set.
		if (getTableHeader() != null) {
			getTableHeader().setFont(font);
		}
	}
	
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		// The editor gets the table's font. Its text is selected, so typing replaces the old
		// value, and the popup menu is created only the first time a component is seen.
		final Component comp = super.prepareEditor(editor, row, column);
		comp.setFont(getFont());
		if(comp instanceof JTextComponent)
		{
			((JTextComponent)comp).selectAll();
			
			if(((JTextComponent)comp).getComponentPopupMenu() == null)
				((JTextComponent)comp).setComponentPopupMenu(TextField.createPopupMenu((JTextComponent)comp));
			
			// The same editor component is reused for many cells, so the listener added for the
			// previous column is removed, from the component it was added to, before one for this
			// column may be attached.
			if (columnLengths != null) {
	            if (lengthListener != null) {
	                lengthListenerOwner.removeKeyListener(lengthListener);
	                lengthListener = null;
	            }
			    // The view column is converted to a model index, so lengths follow columns after
			    // they are dragged. For example, with columnLengths {0, 20}, model column 1 gets a
			    // listener built with 20, while column 0 and column 5 get none.
			    int col = getColumnModel().getColumn(column).getModelIndex();
			    if (col < columnLengths.length && columnLengths[col] > 0) {
                    lengthListener = new LengthKeyListener(columnLengths[col]);
			        comp.addKeyListener(lengthListener);
			        lengthListenerOwner = comp;
			    }
			}
		}
		
		return comp;
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
	    Component result = super.prepareRenderer(renderer, row, column);
	    // Editable cells show selectedEditedColor when selected and the table background
	    // otherwise. Read-only cells show the selection background when selected and
	    // notEditedColor otherwise. A cell counts as selected if it is the lead cell or is in the
	    // selection.
	    if (getNotEditedColor() != null && result != null) {
	    	int selRow = getSelectedRow();
	    	int selCol = getSelectedColumn();
	    	boolean isSelected = (row == selRow && column == selCol) || isCellSelected(row, column);
	    	if(isCellEditable(row, column))
	    		result.setBackground(isSelected ?
	    				getSelectedEditedColor() :  
	    				getBackground());
	    	else
	    		result.setBackground(isSelected ? 
	    				getSelectionBackground() : 
	    				getNotEditedColor());
	    }
	    return result;
	}
	
	public Color getNotEditedColor()
	{
		return notEditedColor;
	}

	public void setNotEditedColor(Color color)
	{
		this.notEditedColor = color;
	}
	
	/**
	 * Falls back to the ordinary selection background until a colour is set.
	 */
	public Color getSelectedEditedColor()
	{
		return (selectedEditedColor == null) ? getSelectionBackground() :  selectedEditedColor; 
	}

	public void setSelectedEditedColor(Color color)
	{
		this.selectedEditedColor = color;
	}
	
	/**
	 * Right-aligns numbers and formats them with the default locale's NumberFormat. The formatter
	 * is created on the first setValue with the digit limit given at construction. For example,
	 * with 2 digits, 3.14159 is shown as 3.14, using the locale's separator.
	 */
	static class DoubleRenderer extends DefaultTableCellRenderer.UIResource
	{
		private static final long serialVersionUID = 3858954047368467882L;

		NumberFormat formatter;
		int max_fraction_digits;
		
		public DoubleRenderer() {
			this(MAXIMUM_FRACTION_DIGITS);
		}
		
		public DoubleRenderer(int max_fraction_digits) {
			super();
			this.max_fraction_digits = max_fraction_digits;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public void setValue(Object value) {
			if (formatter == null) {
				formatter = NumberFormat.getInstance();
				formatter.setMaximumFractionDigits(max_fraction_digits);
			}
			try {
				// Null becomes an empty cell. If the formatter throws, for instance on a value
				// that is not a Number, the value's plain string form is shown instead.
				setText((value == null) ? "" : formatter.format(value));
			} catch (Exception e) {
				setText("" + value);
			}
		}
	}
	
	/**
	 * Turns the typed text into the column's class through that class's public String constructor.
	 * If that fails, or the model's checkValue rejects the result, it draws a red border and keeps
	 * editing.
	 */
	static class IntegerEditor extends DefaultCellEditor {
		
		private static final long serialVersionUID = 1L;
		Class<?> []argTypes = new Class[]{ String.class };
		Constructor<?> constructor;
		private JTable lastEditTable;
		private int lastEditRow;
		private int lastEditColumn;
		Object value;

		public IntegerEditor() {
			super(new JTextField());
			((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
			getComponent().setName("Table.editor");
			getComponent().addKeyListener(new NumericFieldListener());
		}
		
		@Override
		public boolean stopCellEditing() {
			// This is the raw text from the text field; getCellEditorValue is overridden below to
			// return the parsed value instead.
			String s = (String) super.getCellEditorValue();
			// Here we are dealing with the case where a user
			// has deleted the string value in a cell, possibly
			// after a failed validation. Return null, so that
			// they have the option to replace the value with
			// null or use escape to restore the original.
			// For Strings, return "" for backward compatability.
			if ("".equals(s)) {
				if (constructor.getDeclaringClass() == String.class) {
					value = s;
				}
				return super.stopCellEditing();
			}

			try {
				// A parse failure surfaces as an exception from newInstance. Both a failed parse
				// and a rejected value land in the catch, which returns false so the editor stays
				// open.
				value = constructor.newInstance(new Object[]{s});
				TableModel tm = lastEditTable.getModel();
				// checkValue gets the model row and column of the edited cell.
				if(tm instanceof CheckValueModel && !((CheckValueModel)tm).checkValue(lastEditRow, lastEditColumn, value))
					throw new Exception("значение выходит за пределы ограничений");
			} catch (Exception e) {
				((JComponent) getComponent()).setBorder(new LineBorder(Color.red));
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// The previous edit's value is cleared, so an emptied numeric cell commits null.
			this.value = null;
			lastEditRow = table.convertRowIndexToModel(row);
			lastEditColumn = table.convertColumnIndexToModel(column);
			lastEditTable = table;

			((JComponent) getComponent()).setBorder(new LineBorder(Color.black));

			try {
				Class<?> type = table.getColumnClass(column);
				// Since our obligation is to produce a value which is
				// assignable for the required type it is OK to use the
				// String constructor for columns which are declared
				// to contain Objects. A String is an Object.
				if (type == Object.class) {
					type = String.class;
				}
				// A column class without a public String constructor lands in the catch, and no
				// editor component is returned.
				constructor = type.getConstructor(argTypes);
			} catch (Exception e) {
				return null;
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}

		@Override
		public Object getCellEditorValue() {
			return value;
		}
	}
	
	/**
	 * Works like IntegerEditor, except that commas in the text become dots before parsing, so
	 * "1,5" is parsed as 1.5.
	 */
	static class DoubleEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;
		Class<?> []argTypes = new Class[]{ String.class };
		Constructor<?> constructor;
		private JTable lastEditTable;
		private int lastEditRow;
		private int lastEditColumn;
		Object value;

		public DoubleEditor() {
			super(new JTextField());
			((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
			getComponent().setName("Table.editor");
			getComponent().addKeyListener(new NumericFieldListener());
		}
		
		@Override
		public boolean stopCellEditing() {
			String s = (String) super.getCellEditorValue();
			// Here we are dealing with the case where a user
			// has deleted the string value in a cell, possibly
			// after a failed validation. Return null, so that
			// they have the option to replace the value with
			// null or use escape to restore the original.
			// For Strings, return "" for backward compatability.
			if ("".equals(s)) {
				if (constructor.getDeclaringClass() == String.class) {
					value = s;
				}
				return super.stopCellEditing();
			}
			// The index only tests for a comma; replace then changes every comma.
			final int i = s.indexOf(",");
			if (i >= 0)
			{
				s = s.replace(',', '.');
			}
			try {
				value = constructor.newInstance(new Object[]{s});
				TableModel tm = lastEditTable.getModel();
				if(tm instanceof CheckValueModel && !((CheckValueModel)tm).checkValue(lastEditRow, lastEditColumn, value))
					throw new Exception("значение выходит за пределы ограничений");
			} catch (Exception e) {
				((JComponent) getComponent()).setBorder(new LineBorder(Color.red));
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			this.value = null;
			lastEditRow = table.convertRowIndexToModel(row);
			lastEditColumn = table.convertColumnIndexToModel(column);
			lastEditTable = table;

			((JComponent) getComponent()).setBorder(new LineBorder(Color.black));

			try {
				Class<?> type = table.getColumnClass(column);
				// Since our obligation is to produce a value which is
				// assignable for the required type it is OK to use the
				// String constructor for columns which are declared
				// to contain Objects. A String is an Object.
				if (type == Object.class) {
					type = String.class;
				}
				constructor = type.getConstructor(argTypes);
			} catch (Exception e) {
				return null;
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}

		@Override
		public Object getCellEditorValue() {
			return value;
		}
	}
	
	/**
	 * Установить ширину колонок
	 * @param widths - Массив ширин
	 */
	public void setColumnWidths(final int[] widths)
	{
		// Every column with a non-negative width gets that width as preferred, minimum and
		// maximum. Negative entries leave the column unchanged, because byHeaders is false.
		setColumnWidths(widths, false, true, true);
	}

	/**
	 * Entries are matched by view position. Only preferred and current width change, so the
	 * existing minimum and maximum still limit resizing. Negative entries are skipped.
	 */
	public void setPreferredColumnWidths(final int[] widths)
	{
		if(widths == null)
			return;
        final TableColumnModel cm = getColumnModel();
        for (int i = 0; i < cm.getColumnCount() && i < widths.length; i++)
        {
        	if (widths[i] >= 0)
        	{	
        		final TableColumn column = cm.getColumn(i);
        		column.setPreferredWidth(widths[i]);
        		column.setWidth(widths[i]);
        	}	
        }
	}

	/**
	 * Entries are matched by view position, and the loop stops at whichever is shorter, the array
	 * or the column count. With byHeaders, a negative entry fixes the column to its header's
	 * preferred width. TableColumn.setWidth clamps to the minimum and maximum, so the negative
	 * value ends up as that header width.
	 */
	public void setColumnWidths(final int[] widths, 
								final boolean byHeaders, 
								final boolean max, 
								final boolean min)
	{
		if(widths == null)
			return;
        final TableColumnModel cm = getColumnModel();
        for (int i = 0; i < cm.getColumnCount() && i < widths.length; i++)
        {
        	final TableColumn column = cm.getColumn(i);
        	if (widths[i] >= 0)
        	{	
        		column.setPreferredWidth(widths[i]);
        		if (max)
        			column.setMaxWidth(widths[i]);
        		if (min)
        			column.setMinWidth(widths[i]);
        		column.setWidth(widths[i]);
        	}	
        	else if (byHeaders)
        	{
        		final int width = getColumnHeaderWidth(i);
        		column.setPreferredWidth(width);
        		column.setMaxWidth(width);
        		column.setMinWidth(width);
        		column.setWidth(widths[i]);
        	}
        }
	}

	/**
	 * Flags are read from prop[i] when the array is long enough, and are 0 otherwise. For example,
	 * a width of 80 with wpFixed (3) sets the preferred, minimum and maximum widths to 80, while
	 * wpMin alone lets the column grow beyond 80. A width of -1 with wpHeader fixes the column to
	 * its header width.
	 */
	public void setColumnWidths(int[] widths, int[] prop)
	{
		if(widths == null) return;
        final TableColumnModel cm = getColumnModel();
        if (prop != null) {
        	widthsProps = prop;
        }
        for (int i = 0; i < cm.getColumnCount() && i < widths.length; i++)
        {
        	final TableColumn column = cm.getColumn(i);

        	int wProp = 0;
        	if ((prop != null)  && (prop.length > i))
        		wProp = prop[i];
        	
        	if (widths[i] >= 0)
        	{	
        		column.setPreferredWidth(widths[i]);
        		if ((wProp & wpMax) != 0)
        			column.setMaxWidth(widths[i]);
        		if ((wProp & wpMin) != 0)
        			column.setMinWidth(widths[i]);
        		column.setWidth(widths[i]);
        	}	
        	//по заголовку
        	else if ((wProp & wpHeader) != 0)
        	{
        		final int width = getColumnHeaderWidth(i);
        		column.setPreferredWidth(width);
        		column.setMaxWidth(width);
        		column.setMinWidth(width);
        		column.setWidth(widths[i]);
        	}
        }
	}

	public final void resetColumnsWidth(int[] props) {
		widthsProps = props;
		resetColumnsWidth();
	}
	
	/**
	 * Only columns flagged wpCellData are changed. Each gets the width of its name in the header
	 * font, rounded, plus 10 pixels of padding; for example, a name measuring 57.4 pixels gives a
	 * preferred width of 67.
	 */
	public final void resetColumnsWidth() {
		final JTableHeader th = getTableHeader();
        for (int i = 0; i < getColumnCount() && i < widthsProps.length; i++)
        {
			if ((widthsProps[i] & wpCellData) > 0) {
	    		final TableColumn column = getColumnModel().getColumn(i);
	    		int prefWidth = Math.round((float)th.getFontMetrics(th.getFont())
	    						.getStringBounds(th.getTable().getColumnName(i),th.getGraphics())
	    						.getWidth());
	    		column.setPreferredWidth(prefWidth + 10);
			}
        }
	}
	/**
	 * Получить размер, требуемый для отображения заголовка колонки столбца
	 */
	private int getColumnHeaderWidth(int column)
	{
		final TableColumn tableColumn = getColumnModel().getColumn(column);
        Object value = tableColumn.getHeaderValue();
        TableCellRenderer renderer = tableColumn.getHeaderRenderer();

        if (renderer == null) {
            renderer = getTableHeader().getDefaultRenderer();
        }

        final Component c = renderer.getTableCellRendererComponent(
                                this, value, false, false, -1, column);
        return c.getPreferredSize().width;
	}
	
	/**
	 * Does nothing unless the header is a JTableHeaderExt. The header looks tips up by model
	 * index, so column here is a model index.
	 */
	public void setColumnToolTipText(Integer column, String toolTip)
	{
		final JTableHeader header = getTableHeader();
		if (header != null && header instanceof JTableHeaderExt) {
			((JTableHeaderExt)header).setToolTipText(column, toolTip);
		}
	}

	public void setColumnToolTips(String[] tips)
	{
		final JTableHeader header = getTableHeader();
		if (header != null && header instanceof JTableHeaderExt) {
			// A tip's array index is its model column. Null and empty entries are skipped and
			// leave any earlier tip in place. The array must be non-null when the header is a
			// JTableHeaderExt.
			for(int i=0; i<tips.length; i++) {
				if (tips[i] != null && tips[i].length() > 0)
					((JTableHeaderExt)header).setToolTipText(i, tips[i]);
			}
		}
	}

	/**
	 * Here column is a view index, which the header converts to a model index before the lookup.
	 */
	public String getColumnToolTip(int column)
	{
		final JTableHeader header = getTableHeader();
		if (header != null && header instanceof JTableHeaderExt) {
			return ((JTableHeaderExt)header).getToolTipText(column);
		}
		return null;
	}
	
	public void updateColumnHeaders() {
		final TableColumnModel cm = getColumnModel();
        final TableModel model = getModel();
        // Each view column gets the model's name for its own model column.
        for (int i = 0; i < (cm.getColumnCount()); i++)
        {
        	cm.getColumn(i).setHeaderValue(model.getColumnName(cm.getColumn(i).getModelIndex()));
        }
        getTableHeader().repaint();
	}
	
	public void setFinder(Finder finder)
	{
		this.finder = finder;
	}

	/**
	 * After setFinder(null), the next call builds a fresh TableFinder over this table.
	 */
	public Finder getFinder()
	{
		if(finder == null)
			finder = new TableFinder(this);
		return finder;
	}
	
	/**
	 * JTable's constructors call this too, before this class's field initializers run.
	 * initColumnModel and reformColumnModel have no initializers, so the values set here then
	 * survive.
	 */
	public void setColumnModel(TableColumnModel columnModel) {
		initColumnModel = columnModel;
		reformColumnModel = false;
		super.setColumnModel(columnModel);
		fillColumnState();
	}
	
    public Map<TableColumn, ColumnState> getColumnStateMap() {
		return null;
	}
	
	public class ColumnState
	{		
        private boolean visible;
        
		private int index;

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
		
	}
	
	private void fillColumnState()
	{
	}

	/**
	определение видимости колонки
	 * @param index
	 */
	public void setColumnVisible(int index, boolean visible) {
		TableColumnModel tcm = getColumnModel();
		if (tcm instanceof TableColumnModelExt) {
			((TableColumnModelExt)tcm).setVisible(
							((TableColumnModelExt)tcm).getFullColumn(index), 
							visible);
		}
	}
	
	/**
	определение видимости колонки
	 * @param index
	 */
	public boolean isColumnVisible(int index) {
		TableColumnModel tcm = getColumnModel();
		if (tcm instanceof TableColumnModelExt) {
			return ((TableColumnModelExt)tcm).isVisible(
						((TableColumnModelExt)tcm).getFullColumn(index));
		}
		// Any other column model has no hidden columns, so every column counts as visible.
		return true;
	}

	public boolean find(FindParams findParams)
	{
		return getFinder().find(findParams);
	}

	public boolean incrementalFind(FindParams findParams)
	{
		return getFinder().incrementalFind(findParams);
	}

	/**
	 * Edits the selected cell. The column comes from the lead selection, then the first selected
	 * column, then the column selection anchor. If an editor is already open it returns true
	 * without starting another edit. It returns false when no cell can be found.
	 */
	public boolean showEditor()
	{
        int row = getSelectedRow();
        int column = getSelectedColumn();
        if(column < 0 && getSelectedColumnCount() > 0)
        	column = getSelectedColumns()[0];
        if(column < 0)
        	column = getColumnModel().getSelectionModel().getAnchorSelectionIndex();
        
        if(row >= 0 && column >= 0 )
        {
        	if(getEditorComponent() == null)
        	{
        		boolean result = editCellAt(row, column);
        		if(result)
        		{
        			// A combo box that cannot be typed into opens its list at once, and the editor
        			// then takes focus.
        			if(getEditorComponent() instanceof JComboBox && !((JComboBox)getEditorComponent()).isEditable())
        				((JComboBox)getEditorComponent()).showPopup();
        			getEditorComponent().requestFocus();
        		}
        		return result;
        	}
            return true;
        }
        return false;
	}
	
	/**
	 * A table model implementing this is asked by IntegerEditor and DoubleEditor, after parsing,
	 * using model coordinates. Returning false leaves the editor open with a red border.
	 */
	static public interface CheckValueModel {
		//true -  значение ок, иначе - не впускаем
		public boolean checkValue(int row, int column, Object value);
	}
}
