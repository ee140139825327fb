/*
 * Describes one settings row: an id string, a cell type that picks its layout, and whether a
 * bottom divider line is wanted. The IntDef limits celltype to the listed constants at lint time.
 * LuSettingItemType_max, value 4, is the count of real types, and the adapter reports it as its
 * view-type count.
 */
package object.p2pipcam.adapter;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public   class LuSettingItem{
    @IntDef({LuSettingItemType_general,LuSettingItemType_split,LuSettingItemType_switcher,LuSettingItemType_message,LuSettingItemType_max})
    @Retention(RetentionPolicy.CLASS)
    public  @interface LuSettingItemType {}

    public static final int LuSettingItemType_general=0;
    public static final int LuSettingItemType_split = 1;
    public static final int LuSettingItemType_switcher = 2;
    public static final int LuSettingItemType_message =3 ;
    public static final int LuSettingItemType_max =4;

    public String cellid;

    public @LuSettingItemType
    int celltype;

    public boolean bHasBottomLine;

    /**
     * Leaves bHasBottomLine false; use the three-argument form to show the line.
     */
    public LuSettingItem(@LuSettingItemType int type,String id){
        cellid=id;
        celltype = type;
        bHasBottomLine=false;
    }

    public LuSettingItem(@LuSettingItemType int type,String id,boolean bShowBottomLine){
        cellid=id;
        celltype = type;
        bHasBottomLine=bShowBottomLine;
    }
}
