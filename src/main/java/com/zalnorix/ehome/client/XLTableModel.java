/*
 * A table model that takes each column's class from the cell value in the first row and lets only
 * column 0 be edited.
 */
package com.zalnorix.ehome.client;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class XLTableModel extends DefaultTableModel {

    public XLTableModel() {
        super();
    }

    public Class getColumnClass(int columnIndex) {
        // The model needs at least one row, because on an empty model elementAt(0) throws.
        Vector v = dataVector.elementAt(0);
        return v.elementAt(columnIndex).getClass();
    }

    public boolean isCellEditable(int row, int col) {
        return (col == 0) ? true : false;
    }
}
