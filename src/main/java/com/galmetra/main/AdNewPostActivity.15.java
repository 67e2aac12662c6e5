package com.galmetra.main;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad editing screen. The image grid in imageAdapter and the "images" array in postData are kept in
 * step by the tasks below, which then save the list either as a local draft or to the server.
 */
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

    private TextView addImageButton;
    private GridViewAdapter imageAdapter;
    /**
     * While this is 0, deleting an image always disables the add button, because any list size is
     * >= 0.
     */
    private int maxImages = 0;

    private String adDescription;
    TextView emptyImagesText;

    long timestamp;
    public JSONObject postData;
    private ScrollView scrollView;
    /**
     * SendImageTask removes its imageName from this list when its upload finishes, whether or not
     * the upload succeeded.
     */
    List<String> imagePaths=new ArrayList<String>();
    private LinearLayout boatInfoContainer;
    private LinearLayout engineChildSection;
    private LinearLayout detailsContainer;
    private LinearLayout externalContainer;
    private LinearLayout internalContainer;
    JSONObject formData = new JSONObject();

    /**
     * One task handles delete (335), rotate (555, 333) and move (736), chosen by action. The
     * network part runs only for delete and rotate; move only reorders locally and saves.
     */
    private class ReorderImageTask extends AsyncTask<String, Void, JSONObject> {
        String imageId;
        String position;
        int action,index;

        public ReorderImageTask(String imageId, String position, int action) {
            this.imageId = imageId;
            this.position = position;
            this.action = action;
        }
        public ReorderImageTask(String imageId, String position, int index, int action) {
            this.imageId = imageId;
            this.position = position;
            this.action = action;
            this.index = index;
        }

        android.app.Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so the user cannot start another image change while this one runs.
            // The finally block in onPostExecute always dismisses it.
            dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);
            dialog.setContentView(R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... uri) {
            JSONObject jsonObject = new JSONObject();

            try {
                // Delete
                if (action == 335) {
                    String imgDeltPath = Url.images  + "/" + imageId;
                    RestClient client = new RestClient(imgDeltPath);
                    jsonObject = client.deleteItem(imgDeltPath, true);
                    // A 401 is retried once, and only if the token refresh succeeds. The refresh's
                    // own failure is swallowed.
                    if (client.getResponseCode() == 401) {
                        boolean itp=false;
                        try {
                            itp=Utility.refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (itp) {
                            jsonObject = client.deleteItem(imgDeltPath, true);
                        } else {
                            Log.e("doApiCallForDelImg errmsg", "" + jsonObject);
                        }
                    }

                } else if (action == 555 || action == 333) {
                    // Rotate: 555 turns by 90 degrees, 333 by -90 degrees
                    String client_url = Url.images  + "/" + imageId;
                    JSONObject postParams = new JSONObject();

                    if (action == 555) {
                        postParams.put("angle", 90);
                    } else {
                        postParams.put("angle", -90);
                    }

                    RestClient restClient = new RestClient(client_url);
                    jsonObject = restClient.putJson(client_url, postParams);

                    if (restClient.getResponseCode() == 401) {

                        boolean itp=false;

                        try {
                            itp=Utility.refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (itp) {
                            jsonObject = restClient.deleteItem(client_url, true);
                        } else {
                            Log.e("doApiCallForRotateImg errmsg", "" + jsonObject);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (action == 335) {

                    JSONArray temp = new JSONArray();

                    JSONArray images = postData.getJSONArray("images");
                    if (images != null) {
                        int len = images.length();
                        for (int i = 0; i < len; i++) {
                            // Ids are compared ignoring case. Every entry with the deleted id is
                            // dropped, not just the first.
                            if (!(images.getJSONObject(i).getString("id").equalsIgnoreCase(imageId))) {
                                temp.put(images.get(i));
                            }
                        }
                        postData.put("images", temp);
                    }
                    JSONObject result = json.optJSONObject("result");
                    // position is the grid index as a string. A non-number throws, and the catch
                    // shows an "ERROR:" toast.
                    int pos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(pos);

                    imageAdapter.notifyDataSetChanged();

                    // Only when the response has no "result" are the add button and the empty-list
                    // hint refreshed. Otherwise only the dialog is closed here.
                    if (result != null) {
                        dialog.dismiss();
                    } else {
                        if (imageAdapter.imageItems.size() >= maxImages) {
                            addImageButton.setEnabled(false);
                            addImageButton.setClickable(false);
                            addImageButton.setTextColor(getResources().getColor(R.color.inactive));
                        } else {
                            addImageButton.setEnabled(true);
                            addImageButton.setClickable(true);
                            addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));

                        }
                        if(imageAdapter.imageItems.size()==0){

                            emptyImagesText.setVisibility(View.VISIBLE);

                        }else{

                            emptyImagesText.setVisibility(View.GONE);

                        }

                    }
                    JSONObject postObj = new JSONObject();
                    postObj.put("images", postData.getJSONArray("images"));

                    // Ads whose description starts with "sketch-" are saved as a local draft.
                    // Others are sent with PutSketch and marked as edited.
                    if (adDescription!=null&&adDescription.startsWith("sketch-")) {
                        saveDraft(postObj);
                    } else {
                        PutSketch putSketch = new PutSketch(postObj, true, "");
                        putSketch.execute();
                        Utility.adEdited = true;
                    }
                } else if (action == 736) {
                    // Move the image from index to the new position
                    ImageItem imageModel = imageAdapter.imageItems.get(index);
                    int newpos = Integer.parseInt(position);
                    // newpos counts positions after the removal. For example, [A,B,C,D] with index
                    // 0 and position "2" gives [B,C,A,D].
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);
                    imageAdapter.notifyDataSetChanged();
                    JSONArray newImages = new JSONArray();
                    for(int i=0;i<imageAdapter.imageItems.size();i++){
                        // Only items whose path starts with "http" go into the saved list. Their
                        // ids must parse as integers, so a non-numeric id aborts the save through
                        // the catch.
                        if(imageAdapter.imageItems.get(i).getPath().startsWith("http")){
                            newImages.put(Integer.parseInt(imageAdapter.imageItems.get(i).getImageId()));
                        }
                    }
                    // postData now holds plain integer ids in the new grid order.
                    postData.put("images",newImages);
                    JSONObject postObj = new JSONObject();
                    postObj.put("images",newImages);
                    if (adDescription!=null&&adDescription.startsWith("sketch-")) {
                        saveDraft(postObj);
                    } else {
                        PutSketch putSketch = new PutSketch(postObj, true, "");
                        putSketch.execute();
                        Utility.adEdited = true;
                    }

                } else if (action == 555) {


                    // The rotated image comes back with its own id and URL, so the grid item is
                    // rebuilt from the response. This branch does not save the image list.
                    JSONObject largeThumbnail = json.getJSONObject("largeThumbnail");
                    String newImgUrl = largeThumbnail.getString("url");
                    String newImgId = json.getString("id");
                    // The file name is the last URL segment, e.g. ".../img/abc.jpg" gives
                    // "abc.jpg".
                    String name = newImgUrl.substring(newImgUrl.lastIndexOf('/') + 1);
                    ImageItem imageModel = new ImageItem(newImgUrl, newImgId, index, name);

                    int newpos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);
                    imageAdapter.notifyDataSetChanged();

                    if (adDescription==null||!adDescription.startsWith("sketch-")) {
                        Utility.adEdited = true;
                    }
                } else if (action == 333) {

                    JSONObject largeThumbnail = json.getJSONObject("largeThumbnail");
                    String newImgUrl = largeThumbnail.getString("url");
                    String newImgId = json.getString("id");
                    String name = newImgUrl.substring(newImgUrl.lastIndexOf('/') + 1);
                    ImageItem imageModel = new ImageItem(newImgUrl, newImgId, index, name);

                    int newpos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);

                    imageAdapter.notifyDataSetChanged();

                    if (adDescription==null||!adDescription.startsWith("sketch-")) {
                        Utility.adEdited = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AdNewPostActivity.this, "ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                if (dialog != null)
                    dialog.dismiss();
            }
        }
    }

    /**
     * Compresses one picked image into the external cache and uploads it. On success it updates
     * the grid and reloads the sketch.
     */
    private class SendImageTask extends AsyncTask<String, Void, JSONObject> {
        RestClient client;
        JSONObject jsonObject;
        int action;

        String imageName, imageId;
        int position;

        public SendImageTask( int action,String imageId, int position, String name) {
            this.imageId = imageId;
            this.position = position;
            this.imageName=name;
            this.action = action;

        }
        private String filePath = "";
        @Override
        protected JSONObject doInBackground(String... uri) {
            try {
                // A compression failure is only logged, and the upload is still attempted with
                // filePath.
                compressImageToFile(imageId, filePath );
            }catch(Exception e){
                e.printStackTrace();
            }

            jsonObject=new JSONObject();

            try {
                client=new RestClient(Url.images);
                HashMap<String, String> advertMap=new HashMap<String, String>();
                // The server file name is always imageName plus ".jpg". The form map is sent
                // empty.
                jsonObject = client.uploadImage(Url.images, advertMap, filePath, imageName+".jpg");
                if (client.getResponseCode() == 401) {

                    // The upload is retried once after a 401, and only if the token refresh
                    // succeeds.
                    if (Utility.refreshAccessToken()) {
                        jsonObject = client.uploadImage(Url.images, advertMap, filePath, imageName + ".jpg");
                    } else {
                        Log.e("Unauthorized", "Failed to get accesstoken");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                imagePaths.remove(imageName);
                // Status 410 is reported through Utility.showErrorMessage, and no further handling
                // is done.
                if(client.getResponseCode()==410){
                    Utility.showErrorMessage(AdNewPostActivity.this,jsonObject);
                }else {

                    // Here "status" is read and compared as a string, so "400" and 400 both match.
                    if (json.has("status") && json.getString("status").equalsIgnoreCase("400")) {
                        try {
                            String error = json.getString("error");
                            Toast.makeText(AdNewPostActivity.this, error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (json.has("id")) {
                        // Within the limit, only this one item is updated before the sketch is
                        // fetched again. Above it, the whole grid is cleared and reloaded from the
                        // draft.
                        if (!postData.has("images") || postData.getJSONArray("images").length() <= maxImages) {
                            updateSingleImage(json, imageName,action);
                            FetchFullsketchFromserver fetchFullsketchFromserver = new FetchFullsketchFromserver(json);
                            fetchFullsketchFromserver.execute();
                            Log.e("Galmetra:here getfullsketchimagesendtask", postData.has("images") ? " " + postData.getJSONArray("images").length() : " 0");

                        } else {
                            getImageItems().clear();
                            imageAdapter.notifyDataSetChanged();
                            loadDraft();
                            Log.e("Galmetra:here reloadimagesendtask", " " + postData.getJSONArray("images").length());

                        }
                        Utility.adEdited = true;
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Toast.makeText(AdNewPostActivity.this, "ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }
        }

        @Override
        protected void onPreExecute() {
             super.onPreExecute();

            // This runs on the UI thread before doInBackground, so filePath is set before
            // compression and upload use it.
            filePath = AdNewPostActivity.this.getExternalCacheDir().toString()+"/" + imageName+".jpg";
            Log.e("SendImageTask Start:",""+filePath);

        }
    }

}
