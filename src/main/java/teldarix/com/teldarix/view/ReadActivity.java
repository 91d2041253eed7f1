/*
 * Shows the pages of one stored magazine as a swipeable full-size pager plus a single-row strip of
 * thumbnails that can be expanded or collapsed. onCreate binds the header controls first, then
 * loadMagazineAndItsDetails reads the magazine ID from the launching intent, builds the ordered
 * list of page file paths and attaches both adapters to that shared list. Tapping a thumbnail
 * jumps the pager to that page and collapses the strip, and swiping the pager updates the "name:
 * page/total" title. Thumbnails are decoded in background tasks, while full pages are decoded on
 * the UI thread as the pager creates them.
 */
package teldarix.com.teldarix.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.network.clsGeneralUtil;
import teldarix.com.teldarix.utils.BitmapWorker;

import uk.co.senab.photoview.PhotoView;

public class ReadActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout LAY_PARENT;
    private ImageButton BTN_SHOW_HIDE_SMALL_IMAGES;
    /**
     * Tracks whether the thumbnail grid is expanded; it starts false because the grid is created
     * with height 0, and showSmallImages and hideSmallImages keep it in step with the height.
     */
    private boolean IS_SMALL_IMAGES_VISIBLE=false;
    GridView GRID_SMALL_PAGES;
    private LinearLayout LAY_LARGE_IMAGE_PAGER;
    private ViewPager LARGE_IMAGE_PAGER;
    private adptLargePages ADAPTER_LARGE_PAGES;
    private entMagazine MAGAZINE;
    /**
     * Shared by both adapters, where index i holds page i+1; it must be filled before either
     * adapter is attached because both getCount methods read its size.
     */
    private List<String> MAGAZINE_PAGE_PATHS;
    TextView TV_TITLE;
    /**
     * Holds only the most recently decoded full page, since every instantiateItem call overwrites
     * it.
     */
    private Bitmap LARGE_BITMAP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        // Must run before loading because loadMagazineAndItsDetails writes to TV_TITLE, which is
        // only bound here.
        initiatePageControls();
        loadMagazineAndItsDetails();
    }

    /**
     * Load all the details of magazine by reading input parameter from calling intent. Also load the
     * related small and large images.
     */
    private void loadMagazineAndItsDetails() {
        // Read intent values
        Intent _intent=getIntent();
        // Expects the launching intent to carry an int extra named "ID"; Bundle.getInt returns 0
        // when that key is absent.
        int _magazineID=_intent.getExtras().getInt("ID");
        MAGAZINE=new entMagazine().getMagazineFromDatabase(getApplicationContext(), _magazineID);
        // Set magazine title
        TV_TITLE.setText(MAGAZINE.getNAME().replace("XI","")+": 1/"+MAGAZINE.getTOTAL_PAGES());
        // Load small and large images related to current magazine.
        File _file = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.teldarix_folder_name)+"/"+
                MAGAZINE.getNAME());
        // The trailing slash lets page file names be appended directly.
        String _filePath=_file.getAbsolutePath()+"/";
        // Build the page file paths of provided magazine
        MAGAZINE_PAGE_PATHS=new ArrayList<String>();
        for (int _i=0;_i<MAGAZINE.getTOTAL_PAGES();_i++){
            // File names are the page number plus 100, so a 3-page magazine yields 101.pbz,
            // 102.pbz and 103.pbz; this list order is the display order for both the pager and the
            // grid.
            MAGAZINE_PAGE_PATHS.add(_filePath+(_i+1+100)+".pbz");
        }
        // Load adapters for small and large images
        // Large image pager
        LARGE_IMAGE_PAGER=new HackyViewPager(getApplicationContext());
        // The pager is built in code and placed inside the layLargePages container instead of
        // coming from the layout.
        LAY_LARGE_IMAGE_PAGER=(LinearLayout)findViewById(R.id.layLargePages);
        LAY_LARGE_IMAGE_PAGER.addView(LARGE_IMAGE_PAGER);
        ADAPTER_LARGE_PAGES=new adptLargePages();
        LARGE_IMAGE_PAGER.setAdapter(ADAPTER_LARGE_PAGES);
        LARGE_IMAGE_PAGER.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so swiping to index 4 of a 12-page magazine shows ":
                // 5/12", using the same XI-stripped name as the initial title.
                TV_TITLE.setText(MAGAZINE.getNAME().replace("XI","")+": "+(position+1)+"/"+MAGAZINE.getTOTAL_PAGES());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Small images grid
        GRID_SMALL_PAGES=(GridView)findViewById(R.id.grdSmallPages);
        GRID_SMALL_PAGES.setAdapter(new adptSmallPages(getApplicationContext()));
        // One column per page lays every thumbnail out in a single horizontal row.
        GRID_SMALL_PAGES.setNumColumns(MAGAZINE.getTOTAL_PAGES());
        ViewGroup.LayoutParams _layoutParameters=GRID_SMALL_PAGES.getLayoutParams();
        // Width is 90 per page times the factor from getScreenDensity, so 12 pages with a factor
        // of 2.0 give 12*90*2 = 2160 px.
        _layoutParameters.width=(int)(MAGAZINE.getTOTAL_PAGES()*90*clsGeneralUtil.getScreenDensity(getApplicationContext()));
        // Height 0 starts the grid collapsed, matching IS_SMALL_IMAGES_VISIBLE being false.
        _layoutParameters.height=0;
        GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
        GRID_SMALL_PAGES.setOnItemClickListener(this);
    }

    /**
     * Initiate all the page controls
     */
    private void initiatePageControls() {
        LAY_PARENT=(RelativeLayout)findViewById(R.id.layParent);
        BTN_SHOW_HIDE_SMALL_IMAGES=(ImageButton)findViewById(R.id.btnShowHideSmallImages);
        BTN_SHOW_HIDE_SMALL_IMAGES.setOnClickListener(this);
        TV_TITLE=(TextView)findViewById(R.id.tvTitle);
        // Change font according to application font settings
        clsGeneralUtil.changeFonts(getApplicationContext(), LAY_PARENT);
    }

    /**
     *
     * @param parent small page grid view
     * @param view selected row view
     * @param position postion of selected row
     * @param id ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passing false jumps straight to the page without animating through the pages in between.
        LARGE_IMAGE_PAGER.setCurrentItem(position, false);
        hideSmallImages();
    }

    /**
     *
     * @param view selected controls
     */
    @Override
    public void onClick(View view) {
        // Only the show/hide button is handled, and each click flips between the two states.
        if (view.getId()==BTN_SHOW_HIDE_SMALL_IMAGES.getId()){
            if (IS_SMALL_IMAGES_VISIBLE)
                hideSmallImages();
            else
                showSmallImages();
        }
    }

    /**
     * Show small images in a grid view
     */
    private void showSmallImages(){
        ViewGroup.LayoutParams _layoutParameters=GRID_SMALL_PAGES.getLayoutParams();
        // 130 times the density factor, so a factor of 2.0 expands the grid to 260 px.
        _layoutParameters.height=(int)(130 * clsGeneralUtil.getScreenDensity(getApplicationContext()));
        GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
        IS_SMALL_IMAGES_VISIBLE=true;
    }

    /**
     * Hide small images in a grid view
     */
    private void hideSmallImages(){
        ViewGroup.LayoutParams _layoutParameters=GRID_SMALL_PAGES.getLayoutParams();
        _layoutParameters.height=0;
        GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
        IS_SMALL_IMAGES_VISIBLE=false;
    }

    /**
     * Feeds the thumbnail grid from MAGAZINE_PAGE_PATHS, reusing row views through ViewHolder
     * tags.
     */
    class adptSmallPages extends BaseAdapter{

        LayoutInflater INFLATER;

        public adptSmallPages(Context context) {
            INFLATER=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return MAGAZINE_PAGE_PATHS.size();
        }

        @Override
        public Object getItem(int position) {
            return MAGAZINE_PAGE_PATHS.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder _holder;
            if (convertView==null){
                // Inflate page row layout
                convertView=INFLATER.inflate(R.layout.magazine_page_list_row, null);
                _holder=new ViewHolder();
                // Page number text
                _holder.TV_ROW_NUMBER=(TextView)convertView.findViewById(R.id.tvPageNumber);
                // Magazine small thumbnail image
                _holder.IV_THUMBNAIL=(ImageView)convertView.findViewById(R.id.ivPageThumbnail);
                // Storing the holder on the row lets recycled rows skip the findViewById lookups.
                convertView.setTag(_holder);
            }else {
                _holder=(ViewHolder) convertView.getTag();
            }
            _holder.TV_ROW_NUMBER.setText(String.valueOf(position+1));
            // A new loader starts on every getView call, recycled rows included; the weak
            // reference inside the task lets a discarded row be collected before its decode
            // finishes.
            new asyncSmallImageLoader(_holder.IV_THUMBNAIL, MAGAZINE_PAGE_PATHS.get(position)).execute();
            return convertView;
        }
    }

    /**
     * Builds one zoomable PhotoView per page on demand; ViewPager keeps only nearby pages alive
     * and calls destroyItem for the rest.
     */
    class adptLargePages extends PagerAdapter {
        @Override
        public int getCount() {
            return MAGAZINE_PAGE_PATHS.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView _photoView = new PhotoView(container.getContext());
            // Decodes the file at full resolution on the UI thread; BitmapFactory.decodeFile
            // returns null for a missing or unreadable file, which leaves the page blank.
            LARGE_BITMAP=BitmapFactory.decodeFile(MAGAZINE_PAGE_PATHS.get(position));
            _photoView.setImageBitmap(LARGE_BITMAP);
            container.addView(_photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The container tag records the last instantiated position, which can be a
            // neighbouring page rather than the visible one.
            container.setTag(position);
            return _photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    static class ViewHolder{
        TextView TV_ROW_NUMBER;
        ImageView IV_THUMBNAIL;
    }

    /**
     * Decodes one thumbnail on a background thread and hands the bitmap to the UI thread in
     * onPostExecute.
     */
    class asyncSmallImageLoader extends AsyncTask<Void, Void, Bitmap>{
        /**
         * Held weakly so a pending task does not keep a detached ImageView alive.
         */
        private final WeakReference<ImageView> IMAGE_REFERENCE;
        String PATH;

        public asyncSmallImageLoader(ImageView imageView, String path){
            IMAGE_REFERENCE=new WeakReference<ImageView>(imageView);
            PATH=path;
        }
        /**
         * Passes 260 and 340 to BitmapWorker as the requested size so that the full page is not
         * loaded for a thumbnail.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Load small bitmap to avoid UI hang up
            return BitmapWorker.decodeSampledBitmapFromPath(PATH, 260, 340);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed decode (null bitmap) or a view already collected leaves the thumbnail
            // unchanged.
            if (IMAGE_REFERENCE != null && bitmap != null) {
                final ImageView _iv = IMAGE_REFERENCE.get();
                if (_iv != null) {
                    _iv.setImageBitmap(bitmap);
                }
            }
        }
    }
}
