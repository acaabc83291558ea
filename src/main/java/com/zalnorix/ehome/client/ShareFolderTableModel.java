/*
 * Backs the share table with one row per share: the wrapper object in column 0, and Boolean Read
 * Only and Full Control flags in columns 1 and 2. The flags are computed from the wrapped schema's
 * Previlege string. update writes an edit into Previlege and then rebuilds the row, so ticking one
 * box clears the other.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.VirtualEntShareFolderSchema;
import com.zalnorix.ehome.schema.VirtualShareFolderSchema;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ShareFolderTableModel extends DefaultTableModel
{
    /**
     * These are the indexes of the two flag columns, in the order the dialog's initTable adds
     * them.
     */
    public static final int READ_ONLY = 1;
    public static final int FULL_CONTROL = 2;
    /**
     * Takes the class of the cell in row 0, so the Boolean flag columns get checkbox rendering and
     * editing; this relies on the table having at least one row.
     */
    public Class getColumnClass(int columnIndex)
    {
        Object obj = dataVector.elementAt(0).elementAt(columnIndex);
        return obj.getClass();
    }

    //Only the privilege columns can be edited
    public boolean isCellEditable(int r,int c)
    {
        if(c == READ_ONLY || c == FULL_CONTROL)
        {
            return true;
        }
        return false;
    }
    /**
     * Replaces the whole row rather than one cell: it removes the row and reinserts it at the same
     * index, with the flags recomputed from Previlege. R gives true and false, RW gives false and
     * true, and any other value gives nulls. Because this two-argument method is separate from
     * DefaultTableModel's setValueAt, it fires DELETE and INSERT events.
     */
    public void setValueAt(Object obj,int rowIndex)
    {
        Boolean isR=null,isRW=null;
        Object rowData[];
        removeRow(rowIndex);
        if(obj instanceof VirtualShareFolderSchema)
        {
            VirtualShareFolderSchema vsw = (VirtualShareFolderSchema)obj;
            if(vsw.shareFolderSchema.Previlege.equals("R"))
            {
                isR = Boolean.TRUE;
                isRW = Boolean.FALSE;
            }
            else if(vsw.shareFolderSchema.Previlege.equals("RW"))
            {
                isR = Boolean.FALSE;
                isRW = Boolean.TRUE;
            }
        }
        else if(obj instanceof VirtualEntShareFolderSchema)
        {
            VirtualEntShareFolderSchema vesw = (VirtualEntShareFolderSchema)obj;
            if(vesw.entShareFolderSchema.Previlege.equals("R"))
            {
                isR = Boolean.TRUE;
                isRW = Boolean.FALSE;
            }
            else if(vesw.entShareFolderSchema.Previlege.equals("RW"))
            {
                isR = Boolean.FALSE;
                isRW = Boolean.TRUE;
            }
        }
        rowData = new Object[]{obj,isR,isRW};
        insertRow(rowIndex,rowData);
    }
    /**
     * Example: a row holding R shows true and false. Ticking Full Control makes that cell true,
     * this method sets Previlege to RW, and the rebuilt row shows false and true. Unticking either
     * box sets the opposite privilege, so exactly one box ends up ticked.
     */
    public void update(int row,int column)
    {
        Object obj = getValueAt(row,0);
        if(obj instanceof VirtualShareFolderSchema)
        {
            VirtualShareFolderSchema vsw = (VirtualShareFolderSchema)obj;
            if(column == ShareFolderTableModel.READ_ONLY)
            {
                if(((Boolean)getValueAt(row,column)).booleanValue())
                {
                    vsw.shareFolderSchema.Previlege = "R";
                }
                else
                {
                    vsw.shareFolderSchema.Previlege = "RW";
                }
            }
            else if(column == ShareFolderTableModel.FULL_CONTROL)
            {
                if(((Boolean)getValueAt(row,column)).booleanValue())
                {
                    vsw.shareFolderSchema.Previlege = "RW";
                }
                else
                {
                    vsw.shareFolderSchema.Previlege = "R";
                }
            }
        }
        else if(obj instanceof VirtualEntShareFolderSchema)
        {
            VirtualEntShareFolderSchema vesw = (VirtualEntShareFolderSchema)obj;
            if(column == ShareFolderTableModel.READ_ONLY)
            {
                if(((Boolean)getValueAt(row,column)).booleanValue())
                {
                    vesw.entShareFolderSchema.Previlege = "R";
                }
                else
                {
                    vesw.entShareFolderSchema.Previlege = "RW";
                }
            }
            else if(column == ShareFolderTableModel.FULL_CONTROL)
            {
                if(((Boolean)getValueAt(row,column)).booleanValue())
                {
                    vesw.entShareFolderSchema.Previlege = "RW";
                }
                else
                {
                    vesw.entShareFolderSchema.Previlege = "R";
                }
            }
        }
        // Rebuilding the row is what carries the change over to the other flag column.
        setValueAt(obj,row);
    }
}
