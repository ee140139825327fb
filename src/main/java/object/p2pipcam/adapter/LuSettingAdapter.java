/*
 * Backs a settings list whose rows come in four layouts, chosen by each item's cell type. The
 * adapter only inflates layouts. A callback supplied through setInterface builds a holder for each
 * newly inflated row, stored in the row's tag, and then fills that holder for every position
 * bound, recycled rows included. setDataList replaces the data wholesale by copying the given
 * items and refreshing the list.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.List;

public  class LuSettingAdapter extends BaseAdapter
{
    public final String TAG=getClass().getName();
    public Context m_context = null;
    private LayoutInflater Inflater = null;
    /**
     * The adapter's own copy of the rows; final, so it changes only through setDataList.
     */
    private final List<LuSettingItem>  mDataList = new ArrayList<>();
    private LuSettingAdapterCallback mInterface = null;

    /**
     * With a null context the constructor returns early, leaving the context and inflater null.
     */
    public LuSettingAdapter(Context context){
        if(context==null){
            return;
        }
        m_context= context;
        Inflater = LayoutInflater.from(m_context);
    }

    @Override
    public int getItemViewType(int position) {
        LuSettingItem item = mDataList.get(position);
        // The list recycles views only between rows of the same type, so each cell type must lie
        // in 0..3, below getViewTypeCount.
        return item.celltype;
    }

    @Override
    public int getViewTypeCount() {
        return LuSettingItem.LuSettingItemType_max;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        // Out-of-range positions give null instead of throwing.
        if (position>=0 && position<mDataList.size()){
            item = mDataList.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LuSettingItem item = mDataList.get(position);
        View view = null;
        Object holder = null;
        if (convertView==null){
            // A cell type outside the four known ones inflates nothing, and the row view stays
            // null.
            if (item.celltype == LuSettingItem.LuSettingItemType_general){
                view = Inflater.inflate(R.layout.view_lu_general_listview_item,null);
            }else if (item.celltype == LuSettingItem.LuSettingItemType_split){
                view = Inflater.inflate(R.layout.view_lu_listview_split_item,null);
            }else if (item.celltype == LuSettingItem.LuSettingItemType_switcher){
                view = Inflater.inflate(R.layout.view_lu_switcher_listview_item,null);
            }else if (item.celltype == LuSettingItem.LuSettingItemType_message){
                view = Inflater.inflate(R.layout.view_lu_dev_messsage_item,null);
            }

            // A holder is made only for freshly inflated views and only when a callback is already
            // set. A view built before setInterface carries no tag, so later updateHolder calls
            // for it get null.
            if (view!=null && mInterface!=null){
                holder = mInterface.createHolder(position, view);
                if (holder!=null){
                    view.setTag(holder);
                }
            }
        }else{
            view = convertView;
            holder = view.getTag();
        }
        if (mInterface!=null){
            // Called for new and recycled views alike, so all per-position binding belongs here
            // rather than in createHolder.
            mInterface.updateHolder(position, holder);
        }
        return  view;
    }

    public void setDataList(List<LuSettingItem> list){
        // Clear then addAll copies the caller's items; a null list leaves the adapter empty.
        mDataList.clear();
        if (list!=null){
            mDataList.addAll(list);
        }
        notifyDataSetChanged();
    }


    /**
     * Set before the first getView so that new rows get holders.
     */
    public void setInterface(LuSettingAdapterCallback lsac){
        mInterface = lsac;
    }

    /**
     * createHolder receives a freshly inflated row and returns the object stored as its tag;
     * updateHolder receives that object, possibly null, on each bind.
     */
    public static interface LuSettingAdapterCallback{
        Object createHolder(int pos,View v);
        void updateHolder(int pos,Object item);
    }

}
