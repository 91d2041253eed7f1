/*
 * Binds each entMagazine to a row of list_item_magazine and reuses inflated rows through a
 * ViewHolder kept in the row's tag. For every row it fills the text views, asks clsLazyLoad to
 * show the cover from its URL, and picks which of three buttons to show from the download status.
 * A download click goes to the listener given to the constructor. A read click starts
 * DisplayActivity with the magazine's server id. The context must be an Activity, because getView
 * casts it to one for the image loader.
 */
package teldarix.com.teldarix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.interfaces.OnDownloadRequestListener;
import teldarix.com.teldarix.utils.clsLazyLoad;
import teldarix.com.teldarix.view.DisplayActivity;

public class MagazineListAdapter extends ArrayAdapter<entMagazine>
{
	// <editor-fold defaultstate="collapsed" desc="Instance Variables">

	private Context mContext = null;
    /**
     * May be null; download clicks then do nothing.
     */
    OnDownloadRequestListener mOnDownloadRequestListener= null;

    // <editor-fold defaultstate="collapsed" desc="ViewHolder to display data in listview">
    // Holds the child views of one row so they are looked up only once per inflated row
    private class ViewHolder
    {
        public ImageView ivThumb = null;
        public TextView tvTitle = null;
        public TextView tvDescription = null;
        public TextView  tvName = null;
        public TextView tvSize = null;
        public Button btnDownload = null;
        public Button btnRead = null;
        public Button btnDownloading = null;
    }
    private ViewHolder m_ViewHolder = null;
    // </editor-fold>
	private LayoutInflater m_Inflater = null;
    /**
     * This is the same list handed to super, so changes to it are what getItem returns.
     */
    private ArrayList<entMagazine> mMagazineList = null;
    clsLazyLoad LAZY_LOADER;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">
        public MagazineListAdapter(Context context, int textViewResourceId, ArrayList<entMagazine> objects, OnDownloadRequestListener listener)
        {
            super(context, textViewResourceId, objects);
            mContext = context;
            m_Inflater = LayoutInflater.from(context);
            mMagazineList = objects;
            LAZY_LOADER = new clsLazyLoad(context, true);
            mOnDownloadRequestListener = listener;
        }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getView(int position, View convertView, ViewGroup parent)">
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View m_View = convertView;
            ViewHolder mViewHolder;

            if (m_View == null)
            {
                // create new view holder
                mViewHolder = new ViewHolder();

                m_View = m_Inflater.inflate(R.layout.list_item_magazine, null);
                // assign all the view here
                mViewHolder.ivThumb= (ImageView) m_View.findViewById(R.id.iv_thumb);
                mViewHolder.tvTitle = (TextView) m_View.findViewById(R.id.tv_title);
                mViewHolder.tvDescription = (TextView) m_View.findViewById(R.id.tv_description);
                mViewHolder.tvSize = (TextView) m_View.findViewById(R.id.tv_size);
                // The magazine name is written into the view whose id is tv_date.
                mViewHolder.tvName = (TextView) m_View.findViewById(R.id.tv_date);
                mViewHolder.btnDownload = (Button) m_View.findViewById(R.id.btn_download);
                mViewHolder.btnRead = (Button) m_View.findViewById(R.id.btn_read);
                mViewHolder.btnDownloading = (Button) m_View.findViewById(R.id.btn_downloading);

                // The holder rides on the row, so a recycled convertView skips all the
                // findViewById lookups.
                m_View.setTag(mViewHolder);
            }
            else
            {
                mViewHolder = (ViewHolder) m_View.getTag();
            }

            // Final so the click listeners below capture this row's magazine. Both listeners are
            // set again on every bind, so a recycled row never keeps the previous item's handlers.
            final entMagazine mEntMagazine = getItem(position);
            mViewHolder.tvTitle.setText(mEntMagazine.getTitle());
            // Only a literal backslash-n followed by a space is replaced. For example, a
            // description of a\n b becomes "a", then a line break, then "b". A backslash-n with no
            // space after it stays as text.
            mViewHolder.tvDescription.setText(mEntMagazine.getDESCRIPTION().replace("\\n ",System.getProperty("line.separator")));
            mViewHolder.tvName.setText(mEntMagazine.getNAME());
            mViewHolder.tvSize.setText("Size: " +mEntMagazine.getContentSize());
            // Set image in imageview
            String _url = mEntMagazine.getCOVER();
            mViewHolder.ivThumb.setTag(_url);
            // Download the image either from Internet or from cache
            LAZY_LOADER.DisplayImage(_url, (Activity)mContext, mViewHolder.ivThumb);

            // Attach event handler to button
            mViewHolder.btnDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Without a listener the click is ignored rather than failing.
                    if(mOnDownloadRequestListener != null)
                    {
                        mOnDownloadRequestListener.downloadMagazine(mEntMagazine.getID());
                    }
                }
            });
            // Attach event handler to button
            mViewHolder.btnRead.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reading needs no listener: the adapter starts the reader activity itself.
                    readMagazine(mEntMagazine.getID());
                }
            });

            // Hide buttons according to status
            if(mEntMagazine.getDOWNLOAD_STATUS().equals("N"))
            {
                // Status N means not downloaded, so only the download button is shown.
                mViewHolder.btnRead.setVisibility(View.GONE);
                mViewHolder.btnDownload.setVisibility(View.VISIBLE);
                mViewHolder.btnDownloading.setVisibility(View.GONE);
            }
            else if(mEntMagazine.getDOWNLOAD_STATUS().equals("R"))
            {
                // Status R shows only the downloading button, which has no click handler here.
                mViewHolder.btnRead.setVisibility(View.GONE);
                mViewHolder.btnDownload.setVisibility(View.GONE);
                mViewHolder.btnDownloading.setVisibility(View.VISIBLE);
            }
            else if(mEntMagazine.getDOWNLOAD_STATUS().equals("S"))
            {
                // Status S shows only the read button. Any other status changes no visibility, so
                // a recycled row keeps whatever the previous binding set.
                mViewHolder.btnRead.setVisibility(View.VISIBLE);
                mViewHolder.btnDownload.setVisibility(View.GONE);
                mViewHolder.btnDownloading.setVisibility(View.GONE);
            }
            return m_View;
        }
        // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="private void readMagazine(int serverMagazineId)">
    /**
     * Launches the DisplayActivity passing it the server Id of magazine
     * @param serverMagazineId
     */
    private void readMagazine(int serverMagazineId)
    {
        //launch activity
        Intent _intentReadMagazine = new Intent(mContext, DisplayActivity.class);
        // The server id is carried under the extra key "ID".
        _intentReadMagazine.putExtra("ID", serverMagazineId);
        // mContext is the Activity cast in getView, so the new activity starts in the current task
        // without extra intent flags.
        mContext.startActivity(_intentReadMagazine);
    }
    // </editor-fold>
}
