package and.swing.spantable;

import javax.swing.table.TableModel;

/**
 * A cell span table model. Cells may span across multiple rows and
 * columns; only the upper left cell of a span is visible.
 */
public interface SpanModel extends TableModel {
    /**
     * Cell interface.
     */
    public interface Cell {
        /**
         * Index of the visible row.
         * @return The row index
         */
        public int getRow();

        /**
         * Index of the visible column.
         * @return The column index
         */
        public int getColumn();
    };

    /**
     * Determine the visible part of a cell.
     *
     * <p>
     *  If a cell spans vertical, it is only visible in the upper
     *  left most cell. The same applies to horizontal spans.
     * </p>
     *
     * @param aRow The row index
     * @param aCol The column index
     * @return The visible cell. If the given cell is not visible,
     * <code>null</code> will be returned.
     */
    public Cell getVisibleCell(int aRow, int aCol);

    /**
     * Test if a cell is visible.
     *
     * <p>
     *  This is a convinience method which is the same as testing
     *  whether <code>getVisibleCell(aRow, aCol)</code> is the given cell.
     * </p>
     *
     * @param aRow The row index
     * @param aCol The column index
     * @return <code>false</code> if the given cell is hidden,
     * <code>true</code> otherwise
     */
    public boolean isCellVisible(int aRow, int aCol);

    /**
     * Get vertical span for the given cell.
     *
     * <p>
     *  This method returns the number of cells a cell spans. If
     * one cell spans 10 cells, method will return 10 for the upper
     * left cell and <code>-1</code> for all other spanned cells.
     *
     * @param aRow The row index
     * @param aCol The column index
     * @return <code>-1</code> if the given cell is hidden or a positive
     * number the cell spans cells.
     */
    public int getRowSpan(int aRow, int aCol);

    /**
     * Get horizontal span for the given cell.
     *
     * <p>
     *  This method returns the number of cells a cell spans. If
     * one cell spans 10 cells, method will return 10 for the upper
     * left cell and <code>-1</code> for all other spanned cells.
     *
     * @param aRow The row index
     * @param aCol The column index
     * @return <code>-1</code> if the given cell is hidden or a positive
     * number the cell spans cells.
     */
    public int getColumnSpan(int aRow, int aCol);

    /**
     * Remove a span partitially or at all.
     *
     * <p>
     *  This method allows to remove cells from a span.
     *
     * @param aRow The row index
     * @param aCol The column index
     */
    public void removeSpan(int aRow, int aCol);
}
