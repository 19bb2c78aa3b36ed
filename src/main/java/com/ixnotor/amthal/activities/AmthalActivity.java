/*
 * Shows a paged gallery of jokes for one category at a time, plus a slide-in panel for picking
 * another category, a rotating ad strip and a row of action buttons. At startup the activity first
 * fetches the category list. It builds one button per category and then loads page 1 of the first
 * category into the gallery. From then on, MyJokesGrapperController gets each fetched page of ten
 * jokes, adds it to the shared GalleryAdapter and asks for the next or previous page as the user
 * nears either end, keeping the list under about 300 items. The refresh, go-to and low-memory
 * paths turn gallery positions into page numbers and positions within a page.
 */
package com.ixnotor.amthal.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.google.ads.AdView;
import com.ixnotor.amthal.R;
import com.ixnotor.amthal.adapter.GalleryAdapter;
import com.ixnotor.amthal.animation.DisplayNextView;
import com.ixnotor.amthal.animation.Flip3dAnimation;
import com.ixnotor.amthal.custom.CustomGallery;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.model.Category;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.model.ResponseMessage;
import com.ixnotor.amthal.util.MyJokesGrapper;
import com.ixnotor.amthal.util.MyJokesGrapperListener;
import com.ixnotor.amthal.util.ResponseParser;
import com.ixnotor.amthal.util.Util;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity. BaseActivity's setup hooks fill its fields; currentCategory and
 * myJokesGrapperController are replaced each time a category is loaded.
 */
public class AmthalActivity extends BaseActivity {
    // ads timers
    final long adsShowTimer = 30000;
    /**
     * Delays in milliseconds for the ad loop. The strip stays after its "down" animation for
     * adsShowTimer (30 s) and after its "up" animation for adsHideTimer (10 s).
     */
    final long adsHideTimer = 10000;

    // gallery vars
    CustomGallery gallery;
    /**
     * Created again by each loadCategory call. The same instance is handed to the gallery and to
     * the controller, so both see one item list.
     */
    GalleryAdapter galleryAdapter;
    /**
     * Null until the first category load starts; showGoToDialog checks for that.
     */
    MyJokesGrapperController myJokesGrapperController;
    // gallery arrows
    ImageView arrow_gallery_next;
    ImageView arrow_gallery_previous;
    // categories
    Category[] categories;
    /**
     * One button per category, in the same order as categories. It stays null until the category
     * list has loaded, and slideIn/slideOut use that null as their "not ready" test.
     */
    Button[] btnCats;
    // ads
    AdView adView;
    // buttons
    ImageView btnArrowCategoryUp;
    ImageView btnArrowCategoryDown;
    ImageView btnMainMenu;
    /**
     * Shows "current/total" joke numbers. It is reset to "/" while a new category loads.
     */
    TextView pageCounterTextView;
    // category vars
    Category currentCategory;
    // holder of categories
    View categoriesHolder;
    // bottom buttons
    ImageView imgAddMathal;
    ImageView imgGoTo;
    ImageView imgShare;
    ImageView imgFavorite;
    ImageView imgRefresh;
    ImageView imgAddToFavorite;
    // object to handle timing between showing and hiding of ads
    AdsHandler adsHandler;
    // listeners to prevent repeating
    View.OnClickListener galleryArrowsListener = new View.OnClickListener() {

        // Spins the tapped arrow and moves the gallery one item in that direction. Nothing moves
        // while the gallery is missing or has no selection, for example before the first page
        // arrives.
        @Override
        public void onClick(View v) {
            // A null listener means no follow-up action is tied to the end of the spin.
            apply3DRotation(v, null);
            switch (v.getId()) {
            case R.id.app_main_screen_gallery_arrow_next:
                if (gallery != null && gallery.getSelectedItem() != null) {
                    gallery.moveNext();
                }
                break;
           
            case R.id.app_main_screen_gallery_arrow_previous:
                if (gallery != null && gallery.getSelectedItem() != null) {
                    gallery.movePrevious();
                }
                break;
            }
        }
    };
    /**
     * Scrolls the category panel one step up or down, as the focus keys would.
     */
    View.OnClickListener categoriesArrowsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.app_main_screen_categories_arrow_up:
                categoriesScrollView.arrowScroll(ScrollView.FOCUS_UP);
                break;
            case R.id.app_main_screen_categories_arrow_down:
                categoriesScrollView.arrowScroll(ScrollView.FOCUS_DOWN);
                break;
            }
        }
    };
    ScrollView categoriesScrollView;
    /**
     * Becomes false while the refresh icon is spinning, so taps during the animation start no
     * second spin or reload.
     */
    boolean canAnimate = true;
    /**
     * Handles the bottom action buttons. Add, favourites and share open other screens or a
     * chooser, and go-to opens the page wheel.
     */
    View.OnClickListener commonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.app_main_screen_add_mathal:
                showSubmitPrayForm();
                break;

            case R.id.app_main_screen_goto:
                showGoToDialog();
                break;

            case R.id.app_main_screen_share:
                sharePrays();
                break;

            case R.id.app_main_screen_favorite:
                showMyFavouriteForm();
                break;
            
            }
        }
    };
    View.OnClickListener refreshListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The reload runs only when the spin ends, so the icon finishes its full animation
            // before the progress dialog appears.
            Animation.AnimationListener listener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    canAnimate = true;
                    refreshCurrentPage();
                }
            };
            // Repeated taps while a spin is in progress are ignored until onAnimationEnd sets
            // canAnimate back to true.
            if (canAnimate) {
                canAnimate = false;
                Animation rotation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.rotate_refresh_animation);
                rotation.setAnimationListener(listener);
                imgRefresh.startAnimation(rotation);
            }
        }
    };
    View.OnClickListener addToFavoriteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            addCurrentToFavorite();
        }
    };

    /**
     * Sets only the layout here; views are looked up later in initViews.
     */
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        Log.i("AmthalActivity", "oncreate");
        setContentView(R.layout.app_main_screen_layout);
        

    }

    @Override
    public void initVariables() {
        // Sets up the shared network manager for every request made here: errors go to
        // errorListener, and responses are cached in the app cache directory without automatic
        // cleaning.
        NetworkManager.getInstance().setErrorListener(errorListener);
        NetworkManager.getInstance().enableCache(true);
   
        NetworkManager.getInstance().setCacheDirectory(getCacheDir());
    
       
       NetworkManager.getInstance().setAutoCacheClean(false);
   
      
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The network manager is a single shared instance, so the error listener is set again each
        // time this screen starts in case another screen replaced it.
        NetworkManager.getInstance().setErrorListener(errorListener);
    }

    
    @Override
    protected void onDestroy() {
        // currentDialog is set by showGoToDialog; it is dismissed here so no open dialog is left
        // attached to a destroyed activity.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void initStorage() {
        // Restores the user code saved by an earlier category response, so requests built by
        // RequestsFactory carry it before the first server reply.
        String userInfo = readStorage(SHARED_PREFERENCES_USER_INFO);
        RequestsFactory.getInstance().user_info = userInfo;
    }

    @Override
    public void initViews() {
        // Finds every view and attaches the listeners defined above, then starts the category
        // request and the ad loop. The gallery itself is looked up later, in loadCategory.
        categoriesHolder = findViewById(R.id.app_main_screen_categories_layout);
        // initialize gallery arrows and add click listeners
        arrow_gallery_next = (ImageView) findViewById(R.id.app_main_screen_gallery_arrow_next);
        arrow_gallery_next.setOnClickListener(galleryArrowsListener);
        arrow_gallery_previous = (ImageView) findViewById(R.id.app_main_screen_gallery_arrow_previous);
        arrow_gallery_previous.setOnClickListener(galleryArrowsListener);

        // initialize buttons and add click listeners
        imgAddMathal = (ImageView) findViewById(R.id.app_main_screen_add_mathal);
        imgAddMathal.setOnClickListener(commonOnClickListener);
        imgGoTo = (ImageView) findViewById(R.id.app_main_screen_goto);
        imgGoTo.setOnClickListener(commonOnClickListener);
        imgShare = (ImageView) findViewById(R.id.app_main_screen_share);
        imgShare.setOnClickListener(commonOnClickListener);
        imgFavorite = (ImageView) findViewById(R.id.app_main_screen_favorite);
        imgFavorite.setOnClickListener(commonOnClickListener);
        pageCounterTextView = (TextView) findViewById(R.id.app_main_screen_counter_textView);
        imgRefresh = (ImageView) findViewById(R.id.app_main_screen_refresh_imageView);
        imgRefresh.setOnClickListener(refreshListener);
        imgAddToFavorite = (ImageView) findViewById(R.id.app_main_screen_add_to_favorite_imageView);
        imgAddToFavorite.setOnClickListener(addToFavoriteListener);
        btnArrowCategoryDown = (ImageView) findViewById(R.id.app_main_screen_categories_arrow_down);
        btnArrowCategoryUp = (ImageView) findViewById(R.id.app_main_screen_categories_arrow_up);
        btnArrowCategoryDown.setOnClickListener(categoriesArrowsListener);
        btnArrowCategoryUp.setOnClickListener(categoriesArrowsListener);
        categoriesScrollView = (ScrollView) findViewById(R.id.scrollView1);
        btnMainMenu = (ImageView) findViewById(R.id.app_main_menu_button);
        // The menu button opens the category panel; slideIn ignores it until the categories have
        // loaded.
        btnMainMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slideIn();
            }
        });
        loadCategories();

        loadAds();

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open category panel and leaves the screen only when the panel is
        // hidden.
        if (categoriesHolder.getVisibility() == View.VISIBLE) {
            slideOut();
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Requests the category list. On reply it stores any user code sent in the "user-info" header,
     * adds one button per category to the panel and loads the first category. A progress dialog is
     * shown first; on a JSON error every dialog is dismissed and nothing is loaded.
     */
    private void loadCategories() {
        final float bottom_margin_DIP = 5;
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // Converts 5 dp to whole pixels, rounding to nearest. For example, density 1.5 gives 5 *
        // 1.5 + 0.5 = 8.0, so 8 px.
        final int bottom_margin_PIX = (int) (bottom_margin_DIP * scale + 0.5f);
        showProgressDialog();
        ConnectionRequest connectionRequest = RequestsFactory.getInstance()
                .createGetCategoriesList(getApplicationContext());
        connectionRequest.setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(NetworkEvent event) {
                Map<String, List<String>> headers = event.getConnectionRequest()
                        .getHeaders();
                // The header value is JSON holding "user-code". A failed parse only prints the
                // stack trace and keeps the old code.
                if (headers.containsKey("user-info")) {
                    try {
                        String userCode = new JSONObject(headers.get("user-info")
                                .get(0)).getString("user-code");
                        saveToStorage(SHARED_PREFERENCES_USER_INFO, userCode);
                        RequestsFactory.getInstance().user_info = userCode;
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                LinearLayout layout = (LinearLayout) findViewById(R.id.app_main_screen_categories_layout_holder);
                try {
                    JSONObject responseObject = ResponseParser
                            .getResponseJSONObject(event);
                    categories = ResponseParser
                            .parseCategoriesList(responseObject);
                    // The first category in the server's list becomes the one shown at startup.
                    currentCategory = categories[0];
                    // Each category gets a background chosen by its numeric id through
                    // getCategoryDrawableByID; unknown ids fall back to the app icon.
                    for (Category category : categories) {
                        category.setDrawableID(getCategoryDrawableByID(category
                                .getId()));
                        System.out
                                .println("AmthalActivity.loadCategories()" + category.getId());
                         

                        // Buttons fill the panel width and are stacked with the computed bottom
                        // margin, in the same order as the categories array.
                        Button btn = new Button(AmthalActivity.this);
                        btn.setBackgroundDrawable(getResources().getDrawable(
                                category.getDrawableID()));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = bottom_margin_PIX;
                        layout.addView(btn, params);
                    }
                    // Must run after all buttons are added, because it pairs child i of the panel
                    // with categories[i].
                    fetchCatsButtons();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // No category to load; refresh asks for the list again.
                    dismissAllDialogs();
                    return;
                }
                // Reached only when parsing succeeded.
                loadCategory(currentCategory.getId());
            }
        });
        NetworkManager.getInstance().addToQueue(connectionRequest);
    }

    /**
     * Starts a category from its first page. Items of the old adapter are cleared, and a new empty
     * adapter and a new controller are attached to the gallery. Page 1 is then requested with
     * clear set and no jump position (-1). The progress dialog shown by the caller is dismissed
     * when that page arrives in endOfPageFetch.
     */
    private void loadCategory(int id) {
    	ArrayList<Joke> items = new ArrayList<Joke>();
    	try{
    	// Any failure while clearing the old list is printed and ignored, so the new adapter is
    	// still built.
    	if(galleryAdapter!=null)
    		galleryAdapter.getItems().clear();
    	}catch(Exception e){e.printStackTrace();}
        galleryAdapter = new GalleryAdapter(items, getApplicationContext());
        gallery = (CustomGallery) findViewById(R.id.app_main_screen_custom_gallery);
        gallery.setSpacing(40);
        gallery.setAdapter(galleryAdapter);
        gallery.setClipToPadding(true);
        galleryAdapter.setGallery(gallery);
        
        // The controller registers itself as the gallery's selection listener, replacing the one
        // from the previous category.
        myJokesGrapperController = new MyJokesGrapperController(gallery,
                galleryAdapter);
        MyJokesGrapper.getInstance().fetchPage(id, 1,
                myJokesGrapperController, true, -1);
    }

    /**
     * Sizes the AdWhirl layout and starts the show/hide loop. 320 by 52 dp are scaled by display
     * density, so density 2.0 gives a 640 by 104 px maximum.
     */
    private void loadAds() {
        // Get the screen's density scale
        int width = 320;
        int height = 52;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float scale = displayMetrics.density;
        width = (int) (width * scale);
        height = (int) (height * scale);
        System.err.println("Width: " + width + " , Height:" + height);

        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.app_main_screen_ads_linearLayout);
        String[] keywords = new String[] {"online", "games", "gaming"};
        // Sets targeting keywords for all AdWhirl ad requests from the app.
        AdWhirlTargeting.setKeywordSet(new HashSet<String>(Arrays.asList(keywords)));
        AdWhirlAdapter.setGoogleAdSenseCompanyName("Sample Apps");
     
        // Ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlLayout adWhirlLayout = (AdWhirlLayout) adsLayout
                .findViewById(R.id.adwhirl_layout);
        adWhirlLayout.setMaxHeight(height);
        adWhirlLayout.setMaxWidth(width);
        adsHandler = new AdsHandler(adsLayout, adsShowTimer, adsHideTimer);
        // Message 0 starts the loop with the "down" animation.
        adsHandler.sendEmptyMessage(0);

    }

    // ads on and off handler class
    private class AdsHandler extends Handler {
        /**
         * Delays used by the loop: showTimer after message 0 and hideTimer after message 4.
         */
        long showTimer, hideTimer;
        View view;

        public AdsHandler(View view, long showTimer, long hideTimer) {
            this.view = view;
            this.showTimer = showTimer;
            this.hideTimer = hideTimer;

        }

        /**
         * Two message codes ping-pong. Code 0 plays the "down" animation and posts 4 after
         * showTimer; code 4 plays the "up" animation and posts 0 after hideTimer. Each message
         * schedules the other, so the cycle keeps repeating with a 40 s period at the default
         * timers. Other codes do nothing here.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                view.startAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.ads_translate_down));
                this.sendEmptyMessageDelayed(4, showTimer);
                break;
            case 4:

                view.startAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.ads_translate_up));
                this.sendEmptyMessageDelayed(0, hideTimer);
                break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Turns a view from 0 to 90 degrees around its own centre over 300 ms with an accelerating
     * curve, and keeps the end state. The given listener goes to DisplayNextView together with the
     * view. A null view does nothing.
     */
    private void apply3DRotation(View view, Animation.AnimationListener listener) {
        
        if (view != null) {
            // Find the center of image
            final float centerX = view.getWidth() / 2.0f;
            final float centerY = view.getHeight() / 2.0f;
            float fromDegree = 0.0f;
            float toDegree = 90.0f;

            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            final Flip3dAnimation rotation = new Flip3dAnimation(fromDegree,
                    toDegree, centerX, centerY);
            rotation.setDuration(300);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(new DisplayNextView(
                    true, view, view, listener));
            view.startAnimation(rotation);
        }
    }

    /**
     * Holds one category for its panel button. A tap resets the counter, closes the panel, shows
     * the progress dialog and loads page 1 of that category.
     */
    class CatsClickListener implements View.OnClickListener {

        Category category;

        public CatsClickListener(Category category) {
            this.category = category;
        }

        @Override
        public void onClick(View v) {
            pageCounterTextView.setText("/");
            slideOut();
            showProgressDialog();
            // Must be set before loadCategory, because the page callback and later page requests
            // read currentCategory's id.
            currentCategory = category;
            loadCategory(category.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.screen_jokes_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu items not handled here are passed to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_about_us:
            showAboutUs();
            break;
        case R.id.menu_share_app:
            shareApp();
            break;
        case R.id.menu_send_feedback:
            showFeedbackDialog();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Sends the selected joke's id as a favourite and shows the server's reply message as a toast.
     * A JSON error in the reply is only printed; nothing happens when no joke is selected.
     */
    private void addCurrentToFavorite() {
        if (gallery != null && gallery.getSelectedItem() != null) {
            Joke joke = (Joke) gallery.getSelectedItem();
            ConnectionRequest connectionRequest = RequestsFactory.getInstance()
                    .createAddToFavoriteRequest(this, joke.getId());
            connectionRequest.setActionListener(new ActionListener() {

                @Override
                public void actionPerformed(NetworkEvent event) {
                    try {
                        ResponseMessage message = ResponseParser
                                .parseResponseMessageResponse(ResponseParser
                                        .getResponseJSONObject(event));
                        Toast.makeText(getApplicationContext(),
                                message.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            NetworkManager.getInstance().addToQueue(connectionRequest);
        }
    }

    /**
     * Reloads the page holding the current selection, keeping its position within the page. If no
     * category has loaded yet, the whole category list is requested again instead.
     */
    private void refreshCurrentPage() {
        if (currentCategory == null)
            loadCategories();
        else {
            int cat_id = currentCategory.getId();
            int page = myJokesGrapperController.getCurrentPage();
            showProgressDialog();
            // The selected joke's own page wins over the controller's last fetched page, since the
            // last fetch may have been a prefetch of a neighbouring page.
            Joke joke = (Joke) gallery.getSelectedItem();
            if (joke != null)
                page = joke.getPageNumber();
            // Position within a ten-item page, assuming pages sit at multiples of ten in the
            // gallery. For example, position 13 gives 3, the fourth item of the reloaded page.
            int position = gallery.getSelectedItemPosition() % 10;
            MyJokesGrapper.getInstance().fetchPage(cat_id, page,
                    myJokesGrapperController, true, position);
            // Sets the counter to the page's last joke number, for example 20 for page 2.
            // onItemSelected replaces it once the reloaded page is selected.
            myJokesGrapperController.setCurrentJoke(page * 10);
        }
    }

    private void showMyFavouriteForm() {
        startActivity(new Intent(getApplicationContext(),
                MyFavouritesActivity.class));
    }

    private void showSubmitPrayForm() {
        startActivity(new Intent(getApplicationContext(),
                SubmitMthalActivity.class));
    }

    /**
     * Shares the selected joke's text as plain text through a chooser, with the app name as
     * subject and an extra "fromAmthal" flag of 1. Nothing happens without a selection.
     */
    private void sharePrays() {

        if (gallery != null && gallery.getSelectedItem() != null) {
            Joke joke = (Joke) gallery.getSelectedItem();
            String txtJoke = joke.getJokeText();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, txtJoke);
            sharingIntent.putExtra("fromAmthal", 1);
            startActivity(Intent.createChooser(sharingIntent,
                    getString(R.string.share_joke_using)));
        }
    }

    /**
     * Shows the feedback form. On send it closes the form and posts name, email and body, then
     * shows the server's "popup" "msg" in an alert. An empty body closes the form without sending
     * anything.
     */
    private void showFeedbackDialog() {
        final Dialog feedbackDialog = new Dialog(AmthalActivity.this,
                R.style.Theme_Dialog_NoTitleBar);
        feedbackDialog.setContentView(R.layout.dialog_feedback);
        Button btnSend = (Button) feedbackDialog
                .findViewById(R.id.dialog_feedback_send_button);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are read after dismissal; the dialog keeps its views, so their text
                // is still there.
                feedbackDialog.dismiss();
                EditText txtName = (EditText) feedbackDialog
                        .findViewById(R.id.dialog_feedback_name_editText);
                EditText txtEmail = (EditText) feedbackDialog
                        .findViewById(R.id.dialog_feedback_email_editText);
                EditText txtBody = (EditText) feedbackDialog
                        .findViewById(R.id.dialog_feedback_body_editText);
                if (txtBody.length() > 0) {
                    showProgressDialog(false, R.string.sending);
                    ConnectionRequest connectionRequest = RequestsFactory
                            .getInstance().createFeedbackRequest(
                                    getApplicationContext(),
                                    txtName.getText().toString(),
                                    txtEmail.getText().toString(),
                                    txtBody.getText().toString());
                    connectionRequest.setActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(NetworkEvent event) {
                            // The progress dialog opened for sending is closed before the reply is
                            // parsed, so it closes on both success and error.
                            progressDialog.dismiss();
                            try {
                                JSONObject popupJSON = ResponseParser
                                        .getResponseJSONObject(event)
                                        .getJSONObject("popup");
                                Dialog d = new AlertDialog.Builder(
                                        AmthalActivity.this)
                                        .setMessage(
                                                popupJSON
                                                        .getString("msg"))
                                        .setPositiveButton(R.string.ok, null)
                                        .create();
                                d.show();
                            } catch (JSONException e) {
                                // A reply without the expected popup JSON only closes the dialogs,
                                // with no message to the user.
                                dismissAllDialogs();
                            }
                        }
                    });
                    NetworkManager.getInstance().addToQueue(connectionRequest);
                }
            }
        });
        feedbackDialog.show();
    }

    /**
     * Opens a wheel of joke numbers 1..total starting at the current joke. OK fetches the page
     * holding the chosen joke and selects it there. Nothing opens before a category has loaded or
     * while the total is zero.
     */
    private void showGoToDialog() {
        if (myJokesGrapperController != null) {
            int total = myJokesGrapperController.getTotalJokes();
            if (total > 0) {
                final Dialog gotoDialog = new Dialog(AmthalActivity.this,
                        R.style.Theme_Dialog_NoTitleBar);
                gotoDialog.setContentView(R.layout.dialog_goto_layout);
                final WheelView wheelView = (WheelView) gotoDialog
                        .findViewById(R.id.wheelview_goto);
                wheelView.setViewAdapter(new NumericWheelAdapter(this, 1, total));
                // The wheel is 0-based while currentJoke is 1-based, hence the minus one.
                wheelView.setCurrentItem(myJokesGrapperController
                        .getCurrentJoke() - 1);
                Button okButton = (Button) gotoDialog
                        .findViewById(R.id.dialog_goto_ok_button);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoDialog.dismiss();
                        // Converts the 0-based wheel index to a 1-based page. For example, index
                        // 24 is joke 25, ceil(25 / 10.0) = 3, and 24 % 10 = 4 is its position on
                        // that page, which is the fifth item.
                        int page = (int) Math
                                .ceil((wheelView.getCurrentItem() + 1) / 10.0);
                        gotoPage(currentCategory.getId(), page, wheelView
                                .getCurrentItem() % 10);
                         myJokesGrapperController.setCurrentJoke(wheelView
                         .getCurrentItem() + 1);
                    }
                });
                gotoDialog.show();
                // Stored so onDestroy can dismiss it.
                currentDialog = gotoDialog;
            }
        }
    }

    /**
     * Replaces the gallery content with the given page, because clear is true, and selects
     * position jumpPage once it arrives.
     */
    public void gotoPage(int category, int page, int jumpPage) {
        showProgressDialog(true, R.string.loading);
        MyJokesGrapper.getInstance().fetchPage(category, page,
                myJokesGrapperController, true, jumpPage);
    }

    /**
     * Shows the category panel with the slide-in animation and hides the menu button while it is
     * open. Nothing happens before the category buttons exist.
     */
    private void slideIn() {
            if (btnCats != null) {
                btnMainMenu.setVisibility(View.INVISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in);
                View v = findViewById(R.id.app_main_screen_categories_layout);
                v.setVisibility(View.VISIBLE);
                v.startAnimation(anim);
            }
    }

    /**
     * Plays the slide-out animation and only then hides the panel and brings the menu button back,
     * so the panel stays visible while it animates.
     */
    private void slideOut() {
        if (btnCats != null) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out);
            final View v = findViewById(R.id.app_main_screen_categories_layout);
            v.startAnimation(anim);
            
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {                    
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                    btnMainMenu.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Maps category ids 1 to 7 to their selector drawables; any other id gets the app icon.
     */
    public int getCategoryDrawableByID(int id) {
        int retID = 0;
        switch (id) {
        case 1:
            retID = R.drawable.cat_gulf_selector;
            break;
        case 2:
            retID = R.drawable.cat_sham_selector;
            break;
        case 3:
            retID = R.drawable.cat_magreb_selector;
            break;
        case 4:
            retID = R.drawable.cat_eygpt_selector;
            break;
        case 5:
            retID = R.drawable.cat_sudan_selector;
            break;
        case 6:
            retID = R.drawable.cat_iraq_selector;
            break;
        case 7:
            retID = R.drawable.cat_yaman_selector;
            break;
        default:
            retID = R.drawable.icon;
           
        }
        return retID;
    }

    /**
     * Collects the panel's buttons and gives each the listener for the category at the same index.
     * This relies on the panel's children being exactly the buttons loadCategories added, in array
     * order.
     */
    private void fetchCatsButtons() {
        ViewGroup panel = (ViewGroup) findViewById(R.id.app_main_screen_categories_layout_holder);
        btnCats = new Button[panel.getChildCount()];
        for (int i = 0; i < btnCats.length; i++) {
            btnCats[i] = (Button) panel.getChildAt(i);
            btnCats[i].setOnClickListener(new CatsClickListener(categories[i]));

        }
    }

    /**
     * A touch-down outside the open category panel closes it, with 25 px of slack on each side of
     * the panel's bounds. The event is still passed on normally, so the touch also reaches the
     * view beneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x=(int) event.getX();
        int y=(int) event.getY();
    
        // close the categories panel on a touch outside of it
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (  categoriesHolder.getVisibility() == View.VISIBLE && 
                    !( categoriesHolder.getVisibility() == View.VISIBLE && x >= categoriesHolder.getLeft() - 25
                    && x <= categoriesHolder.getRight() + 25 &&
                    y <= categoriesHolder.getBottom() +25 &&
                    y >= categoriesHolder.getTop() - 25)) {
                slideOut();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Connects the page fetcher to the gallery. It gets each fetched page and adds it to the
     * adapter at the end or the start, depending on the scroll direction. It also reacts to each
     * selection by updating the counter, loading image jokes and asking for the next or previous
     * page near either end. canPull and needsRemove pass state from a request made in
     * onItemSelected to the callback that answers it.
     */
    private class MyJokesGrapperController implements MyJokesGrapperListener,
            AdapterView.OnItemSelectedListener {
        /**
         * Same gallery and adapter that loadCategory created and attached.
         */
        Gallery gallery;
        GalleryAdapter adapter;
        /**
         * Total jokes in the category as last reported by the fetcher; pages are counted as
         * ceil(totalJokes / 10).
         */
        private int totalJokes;
        /**
         * Page number reported by the most recent fetch, whether it was a jump or a prefetch.
         */
        private int currentPage;

        public MyJokesGrapperController(Gallery gallery, GalleryAdapter adapter) {
            this.gallery = gallery;
            this.adapter = adapter;
            this.gallery.setOnItemSelectedListener(this);
        }

        /**
         * Set when a prefetch is requested, so the next page arrival may trim ten items; cleared
         * after every arrival.
         */
        boolean needsRemove = false;
        /**
         * Direction of the last selection change. It also decides whether a fetched page is added
         * at the end or at the start.
         */
        boolean isGoingRight = true;
        /**
         * Previous selected position, used to work out the direction.
         */
        int oldPosition = 0;
        /**
         * 1-based number of the selected joke within the whole category, shown in the counter and
         * used by the go-to wheel.
         */
        private int currentJoke = 0;

        /**
         * Called by the fetcher with one page of jokes. The adapter changes are posted to the UI
         * thread, since views may only be changed there. With clear, the list is replaced;
         * otherwise the page is appended when going right or prepended when going left. A positive
         * jumpPage then selects that position. After a prefetch, if the list reaches more than 300
         * items, ten items are dropped from the side away from travel.
         */
        @Override
        public void endOfPageFetch(final ArrayList<Joke> list,
                final Boolean clear, final int currentPage, int totalJokes,
                final int jumpPage) {
            // The rest of this class divides the joke total by 10 and rounds up to get the page
            // count.
            setTotalJokes(totalJokes);
            setCurrentPage(currentPage);

            // Stores the id of the first joke from the first non-empty page of this category;
            // later pages leave it unchanged.
            if (currentCategory.getFirstJokeID() == null) {
                // set first joke's ID
                if (list != null && list.size() > 0) {
                    currentCategory.setFirstJokeID(list.get(0).getId());
                }
            }
            // Computed before the page is added, as the size the list will have afterwards. For
            // example, 295 items plus a page of 10 gives 305, which passes the 300 limit.
            final int wholeJokes = adapter.getCount() + list.size();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideJokeProgressBar();
                    // Used by category loads, refreshes and go-to jumps, all of which pass clear
                    // as true.
                    if (clear) {
                        adapter.getItems().clear();
                        // Set again so the reload announces its selection even at the same position.
                        gallery.setAdapter(adapter);
                    }
                    if (isGoingRight) {
                        adapter.getItems().addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        // When prepending, the selection is moved forward by the page size so the
                        // same joke stays selected. For example, position 3 becomes 13 after ten
                        // items are inserted.
                        adapter.getItems().addAll(0, list);
                        adapter.notifyDataSetChanged();
                        gallery.setSelection(gallery.getSelectedItemPosition()
                                + list.size());
                    }

                    // Allows the next prefetch only after this page is in the adapter, so at most
                    // one page request from scrolling is pending at a time.
                    canPull = true;
                    // -1 means no jump. Any other value is a position in the freshly loaded list,
                    // which for clear loads is the position within the page.
                    if (jumpPage > -1) {
                        
                        gallery.setSelection(jumpPage);
                    }
                    // Trims only after a prefetch, never after a full reload, and only once more
                    // than 300 items are held.
                    if (needsRemove && wholeJokes > 300 && !clear) {
                        if (isGoingRight) {
                            // remove(0, 9) drops ten items from the front, so the selection moves
                            // back by ten to stay on the same joke.
                            remove(0, 9);
                            adapter.notifyDataSetChanged();
                            gallery.setSelection(gallery
                                    .getSelectedItemPosition() - 10);
                        } else {
                            // Going left, the ten items at the far end are dropped; the selection
                            // is before them and does not move.
                            remove(adapter.getCount() - 10, 9);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    needsRemove = false;
                    progressDialog.dismiss();

                }
            });

        }

        /**
         * Starts false and turns true once a page has been added, so no prefetch is asked for
         * before the first page arrives.
         */
        boolean canPull = false;

        /**
         * Runs on every selection change. It finds the direction and the joke number, then may
         * prefetch a neighbouring page, updates the counter and shows an image joke's picture,
         * downloading it when the joke has no bitmap yet. The progress dialog is shown at an end
         * of the list that has more pages, and dismissed elsewhere.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, final View view,
                int position, long id) {
            // The same position again, as after a reload, counts as going left.
            if (position - oldPosition > 0) {
                isGoingRight = true;
            } else {
                isGoingRight = false;
            }
            oldPosition = position;
            final Joke joke = (Joke) adapter.getItem(position);
            // Converts the gallery position into a 1-based joke number. The remainder gives the
            // slot within a page of 10, with 0 meaning the tenth slot. The page number gives the
            // offset. For example, position 19 on page 3 gives slot = 0, which becomes 10, and
            // offset = 20, so currentJoke = 30.
            int slot = (position + 1) % 10;
            int offset = (joke.getPageNumber() - 1) * 10;
            // Position is never negative, so slot is only ever 0 here, and that case becomes 10.
            if (slot <= 0)
                slot = slot + 10;
            currentJoke = offset + slot;
            // lastJokeIsPulled is true when the last item in the list belongs to the final page,
            // ceil(totalJokes / 10). In that case no page to the right is fetched.
            Joke lastJoke = (Joke) adapter.getItem(adapter.getCount() - 1);
            boolean lastJokeIsPulled = false;

            if (lastJoke.getPageNumber() == Math
                    .ceil((((double) totalJokes) / 10.0))) {
                lastJokeIsPulled = true;
            }
            if (canPull) {

                // Going right with five or fewer items left after the selection asks for the next
                // page; going left within five of the start asks for the previous page if it is
                // above 1. For example, with 20 items, selecting position 15 on page 2 of 5
                // fetches page 3.
                if (isGoingRight
                        && position + 5 >= gallery.getCount()
                        && joke.getPageNumber() < Math
                                .ceil(((double) totalJokes) / 10.0)
                        && !lastJokeIsPulled) {

                    // Blocks further prefetches until endOfPageFetch sets canPull back, and marks
                    // the arrival as one that may trim.
                    canPull = false;
                    needsRemove = true;
                    MyJokesGrapper.getInstance().fetchPage(
                            currentCategory.getId(), joke.getPageNumber() + 1,
                            myJokesGrapperController, false, -1);

                } else if (!isGoingRight && position - 5 <= 0
                        && joke.getPageNumber() > 1) {

                    // Does nothing, since the method body is empty.
                    showJokeProgressBar();
                    canPull = false;
                    needsRemove = true;
                    MyJokesGrapper.getInstance().fetchPage(
                            currentCategory.getId(), joke.getPageNumber() - 1,
                            myJokesGrapperController, false, -1);
                }
            }
            // Shows the 1-based joke number over the category total, for example "30/57".
            pageCounterTextView.setText(new StringBuilder(String
                    .valueOf(currentJoke)).append("/").append(getTotalJokes())
                    .toString());
            // type 2 is an image joke
            if (joke.getType() == Joke.TYPE_IMG) {
                // Image jokes are shown from the joke's own bitmap when it has one; otherwise the
                // picture is requested by URL and decoded to the screen width when it arrives.
                if (joke.getJokeImage() == null) {

                    showProgressDialog();
                    ConnectionRequest downloadOrCacheImageRequest = RequestsFactory
                            .getInstance().createDownloadImage(
                                    getApplicationContext(), joke.getJokeURL());
                    downloadOrCacheImageRequest
                            .setActionListener(new ActionListener() {

                                @Override
                                public void actionPerformed(NetworkEvent event) {
                                    // The request gives back the raw image bytes as the event's
                                    // metadata. They are decoded into the ImageView of the item
                                    // view that was selected when the request started.
                                    byte[] data = (byte[]) event.getMetaData();
                                    ImageView imageView = (ImageView) view
                                            .findViewById(R.id.imageview_gallery_item);
                                    Bitmap bitmap = Util
                                            .getInstance()
                                            .decodeImageBytes(
                                                    data,
                                                    Util.getInstance()
                                                            .getMetrics().widthPixels);
                                    imageView.setImageBitmap(bitmap);
                                    progressDialog.dismiss();

                                }
                            });
                    NetworkManager.getInstance().addToQueue(
                            downloadOrCacheImageRequest);
                } else {
                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.imageview_gallery_item);
                    imageView.setImageBitmap(joke.getJokeImage());
                }
            }
            // At the very first item with earlier pages, or the very last item with later pages,
            // the progress dialog stays up while that page is awaited; anywhere else it is closed.
            // Both are posted to the UI thread.
            if ((position == 0 && joke.getPageNumber() > 1)
                    || (position == adapter.getCount() - 1 && joke
                            .getPageNumber() < Math.ceil(((double) totalJokes) / 10.0))) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showProgressDialog();
                    }
                });
            } else
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();

                    }
                });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        public int getCurrentJoke() {
            return currentJoke;
        }

        public void setCurrentJoke(int currentJoke) {
            this.currentJoke = currentJoke;
        }

        public void setTotalJokes(int totalJokes) {
            this.totalJokes = totalJokes;
        }

        public int getTotalJokes() {
            return totalJokes;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        /**
         * Removes total + 1 items starting at index start, because the loop bound is inclusive.
         * Each removal shifts the rest down, so the same index is used each time. For example,
         * remove(0, 9) drops items 0 to 9. The caller must notify the adapter afterwards.
         */
        public void remove(int start, int total) {
            for (int i = 0; i <= total; i++) {
                adapter.getItems().remove(start);
            }
        }

        /**
         * Empty hook; the joke progress bar shows nothing.
         */
        public void hideJokeProgressBar() {
        }

        public void showJokeProgressBar() {
        }
    }

    /**
     * When memory runs low and the gallery holds more than 30 items, it keeps only the selected
     * page and the pages on each side of it, adjusting the selection for the items removed in
     * front.
     */
    @Override
    public void onLowMemory() {
        if (myJokesGrapperController != null && galleryAdapter != null && gallery != null) {
            int pos = gallery.getSelectedItemPosition();
            int count = gallery.getCount();
            if (count > 30) {
                // Keeps the selection's page and the pages before and after it. For example, 45
                // items and a selected position of 23 give currentPage = 3, and items 10 to 39
                // stay.
                int currentPage = pos / 10 + 1;
                // Removes everything after the page following the selection. With 45 items and
                // page 3, remove(40, 4) drops items 40 to 44.
                if (count > (currentPage + 1) * 10) {
                    myJokesGrapperController.remove((currentPage + 1) * 10,
                            count - (currentPage + 1) * 10 - 1);
                }
                // Pages before the one ahead of the selection are removed only from page 3 on.
                // With page 3, remove(0, 9) drops ten items and the selection moves back by ten,
                // for example from 23 to 13.
                if (currentPage > 2) {
                    myJokesGrapperController.remove(0, (currentPage - 2) * 10 - 1);
                    gallery.setSelection(gallery.getSelectedItemPosition()
                            - (currentPage - 2) * 10);
                }
                // One notification after both removals tells the gallery about the new list.
                galleryAdapter.notifyDataSetChanged();
            }
        }
    }
}
