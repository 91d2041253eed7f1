/*
 * Shows the pages of an unpacked magazine. onCreate reads the magazine id from the intent, loads
 * the record, derives the folder name from CONTENT with getZipFolderName, and lists the files in
 * that folder on external storage. The same list backs a ViewPager of full pages, decoded by
 * decodeImage, and a horizontal strip of thumbnails loaded through clsLazyLoad. Choosing a page in
 * either one moves the other and updates the "n of total" label, and tapping a full page toggles
 * the isFullscreen flag, which hides or shows the strip and title bar.
 */
package teldarix.com.teldarix.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.utils.TeldaRixUtils;
import teldarix.com.teldarix.utils.clsLazyLoad;

public class DisplayActivity extends AppCompatActivity {
    private static final String TAG = DisplayActivity.class.getSimpleName();

    clsLazyLoad loader;
    private ViewGroup mLayPageTitle = null;

    private HorizontalListView mHlvCustomList;
    private TextView tvPageNumber = null;
    private ViewPager mViewPager = null;
    ArrayList<File> mFileList = null;

    private entMagazine mMagazine;
    /**
     * Shared by the tap listeners; true means the strip is hidden.
     */
    private boolean isFullscreen = false;

    View.OnClickListener mOnViewPagerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isFullscreen) {
                mHlvCustomList.setVisibility(View.VISIBLE);
            } else {
                mHlvCustomList.setVisibility(View.GONE);
            }
            isFullscreen = !isFullscreen;
        }
    };

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Positions count from zero, so position 0 of a 12-page list shows "1 of 12".
            tvPageNumber.setText((position + 1) + " of " + mFileList.size());
            // Keeps the thumbnail strip in step with a swipe in the pager.
            mHlvCustomList.setSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);

        mLayPageTitle = (ViewGroup) findViewById(R.id.pagetitle);
        tvPageNumber = (TextView) findViewById(R.id.tv_pagenumber);
        loader = new clsLazyLoad(this, true);

        mHlvCustomList = (HorizontalListView) findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);

        Intent _intent = getIntent();
        // The starting intent must carry an int extra "ID"; without extras, getExtras() returns
        // null and this line throws.
        int _magazineID = _intent.getExtras().getInt("ID");

        mMagazine = new entMagazine().getMagazineFromDatabase(getApplicationContext(), _magazineID);

        String name = TeldaRixUtils.getZipFolderName(mMagazine.getCONTENT());

        File dir = new File(Environment.getExternalStorageDirectory()+ "/" + getResources().getString(R.string.teldarix_folder_name) + "/" + name);
        // Set first so that if getFileList throws, for example because the folder is missing, both
        // adapters still get an empty list.
        mFileList = new ArrayList<>();
        try {
            mFileList = getFileList(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        ImageAdapter mainAdapter = new ImageAdapter(mFileList);
        mViewPager.setAdapter(mainAdapter);

        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        CustomArrayAdapter adapter = new CustomArrayAdapter(this, mFileList);
        mHlvCustomList.setAdapter(adapter);
        // With no pages, the label keeps whatever text the layout gives it.
        if (mFileList.size() > 0) {
            tvPageNumber.setText("1 of " + mFileList.size());
        }
        mHlvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvPageNumber.setText((position + 1) + " of " + mFileList.size());
                // Moving the pager to a new page also runs onPageSelected, which sets the label
                // and strip selection again.
                mViewPager.setCurrentItem(position);
            }

        });


    }

    /**
     * Two passes: the first reads only the image size, and the second decodes the pixels with a
     * sample size based on that size.
     */
    private Bitmap decodeImage(File f){
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // The longer side is divided by 1280 in integer arithmetic. For example, a 3000x2000
            // image gives 3000/1280 = 2 and is decoded at about half size, while a 1000-pixel side
            // gives 0.
            if (o.outHeight > o.outWidth)
            {
                scale = Math.round(o.outHeight / 1280);
            }
            else
            {
                scale = Math.round(o.outWidth / 1280);
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        // Null when either pass throws IOException, and the page then gets a null bitmap.
        return b;
    }



    /**
     * Files are kept in the order listFiles returns them, since nothing here sorts them, and
     * subfolders are kept as well. A missing folder makes listFiles return null, so the loop
     * throws.
     */
    private ArrayList<File> getFileList(File parent){
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parent.listFiles();
        for (File file : files) {
            // Any name containing ".DS_Store" is left out of the page list.
            if(!file.getName().contains(".DS_Store"))
                inFiles.add(file);
        }
        return inFiles;
    }

    /**
     * Array adapter showing page thumbnails for a list of image files.
     */
    private class CustomArrayAdapter extends ArrayAdapter<File> {

        private LayoutInflater mInflater;
        clsLazyLoad LAZY_LOADER;

        public CustomArrayAdapter(Context context, ArrayList<File> values) {
            super(context, R.layout.custom_data_view, values);
            mInflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            LAZY_LOADER = new clsLazyLoad(context, true);

        }

        @Override
        public View getView(int _pos, View _convertView, ViewGroup _parent) {
            Holder _holder;

            // A recycled row already holds its Holder in its tag, so the layout is inflated and
            // searched only for new rows.
            if(_convertView == null){
                _convertView = mInflater.inflate(R.layout.custom_data_view, _parent, false);
                _holder = new Holder();
                _holder.ivThumb = (ImageView) _convertView.findViewById(R.id.iv_thumb);
                _convertView.setTag(_holder);

            } else {
                _holder = (Holder) _convertView.getTag();
            }

            // Each thumbnail shows the same file as the page at that position in the pager.
            String _path = getItem(_pos).getAbsolutePath();
            _holder.ivThumb.setTag(_path);
            LAZY_LOADER.DisplayImage(_path, DisplayActivity.this, _holder.ivThumb);
            return _convertView;
        }

        private class Holder {
            public ImageView ivThumb;
        }

    }

    private class ImageAdapter extends PagerAdapter {

        private LayoutInflater m_Inflater = null;
        private clsLazyLoad LAZY_LOADER;
        /**
         * Hides the activity's field of the same name; onCreate passes the same list to both.
         */
        ArrayList<File> mFileList = null;

        public ImageAdapter(ArrayList<File> listfile) {
            mFileList = listfile;
            m_Inflater = LayoutInflater.from(getApplicationContext());
            LAZY_LOADER = new clsLazyLoad(DisplayActivity.this, true);
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so matching by identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // TouchImageView lets the page image be zoomed within its bounds.
            ViewGroup m_View = (ViewGroup) m_Inflater.inflate(R.layout.layout_gallery, null);
            TouchImageView imageView = (TouchImageView) m_View.findViewById(R.id.imageView);
            // Each page is decoded on the main thread as the pager creates it.
            imageView.setImageBitmap(decodeImage(mFileList.get(position)));

            // Unlike the strip, this also hides and shows the title bar.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isFullscreen) {
                        mHlvCustomList.setVisibility(View.VISIBLE);
                        mLayPageTitle.setVisibility(View.VISIBLE);
                    } else {
                        mHlvCustomList.setVisibility(View.GONE);
                        mLayPageTitle.setVisibility(View.GONE);
                    }
                    isFullscreen = !isFullscreen;
                }
            });
            container.addView(m_View, 0);


            return m_View;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the key for this position.
            container.removeView((ViewGroup) object);
        }
    }


}
