package com.galmetra.main;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.dalvoto.widgets.ExpandableHeightGridView;
import com.galmetra.util.Log;
import com.galmetra.util.MyEntry;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONObject;

/**
 * Activity for writing a new ad. The form is split into sections inside accessoriesRowContainer;
 * each section's child 0 is its header row and child 1 is its field list. Each section is checked
 * and closed by its own continue button.
 */
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

	LinearLayout accessoriesRowContainer;
	JSONObject sailData;
	public JSONObject postData;
	LayoutInflater inflater;
	Button submitButton;
	long timestamp;
	private GridViewAdapter imageAdapter;
	private TextView addImageButton;
	private int maxImages = 0;
	private LinearLayout contactContainer,imageChildSection;
	public HashMap<String,String> errorMessages;
	private LinearLayout footerLayout,engineChildSection;
	private EditText descriptionEdit;
	Map<Integer,Boolean> imageSelectionState = new HashMap<Integer, Boolean>();
	public String adType;
	String adMode;
	int selectedIndex;
	HashMap<Integer, String> indexValues;

	/**
	 * Adds a continue button at the end of a section's field list. On click it checks the
	 * section's visible fields and highlights the ones that fail. If any fail, it scrolls to the
	 * first of them and leaves the section open. If all pass, it marks the section done and opens
	 * the next visible section. openSection's tag must parse as an int, or the click throws
	 * NumberFormatException.
	 */
	private void addContinueButton(final LinearLayout fullChildSection, final LinearLayout openSection, final boolean isLastSection) {

		Button btn = (Button) inflater.inflate(R.layout.btnadpostctnue, null);
		ViewGroup.MarginLayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// These margins are raw pixels, not density-independent units.
		margin.setMargins(20, 20, 20,20);
		btn.setLayoutParams(margin);

		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				int currentSectionTag = Integer.parseInt(openSection.getTag()+"");
				Log.e("Tag of this fullChildsection is:", ""+currentSectionTag);
				// Stays true until the first failing field. Only that first failure records
				// openSection in postData and becomes the scroll target; later failures are still
				// highlighted.
				boolean verificationVar = true;
				String sketchTagVal = "";
				View firstviewNeedsToScroll = null;
				// Highlight every mandatory field of the section that is still empty.
				for(int childCount=0;childCount < fullChildSection.getChildCount();childCount++){
					View childSection = fullChildSection.getChildAt(childCount);
					if(childSection.getVisibility() == View.VISIBLE && childSection instanceof RelativeLayout){
						RelativeLayout requireLayout = (RelativeLayout)childSection;
						Log.e("Tag of this Relative is:", ""+requireLayout.getTag());
						JSONObject tagObj = (JSONObject) requireLayout.getTag();
						MyEntry<String,String> selectedFilterItem = buildFilterEntry(tagObj);
						boolean isFilled;
						try {
							// If the tag has no readable isMandatory, the field counts as not
							// filled.
							isFilled = !tagObj.getBoolean("isMandatory") || selectedFilterItem != null;
						} catch (Exception e) {
							e.printStackTrace();
							isFilled = false;
						}

						if(isFilled){
							requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
						} else {
							requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
							// Only the presence of the sketchTag key matters here. The checks for
							// price and for non-mandatory fields further down read it back with
							// containsKey.
							errorMessages.put(tagObj.optString("sketchTag"), "");
							Log.e("HLK", tagObj.optString("sketchTag"));
							if(verificationVar) {
								try {
									postData.put("openSection", ""+currentSectionTag);
									Log.e("continue openSection", ""+currentSectionTag);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								firstviewNeedsToScroll = childSection;
							}
							verificationVar = false;
						}
					}
					else if(childSection instanceof LinearLayout){
						LinearLayout requireLayout = (LinearLayout)childSection;

						Log.e("Tag of this Linear is:", ""+requireLayout.getTag());
						if(requireLayout.getTag() != null) {

							try {
								JSONObject tagObj = (JSONObject) requireLayout.getTag();

								// When both keys exist, "type" wins over "fieldtype".
								String fieldtype = tagObj.has("type") ? tagObj.getString("type") : tagObj.getString("fieldtype");
								View retrieveView;
								switch (fieldtype) {
									case "TextFieldWithSwitch":
										String etEnterText = "";
										try {
											retrieveView = requireLayout.findViewWithTag("edtntesval");
											if(retrieveView != null) {
												etEnterText = ""+((EditText) retrieveView).getText();
											}
											sketchTagVal = tagObj.getString("sketchTag");
											Log.e("#"+sketchTagVal, etEnterText);
											if(tagObj.getBoolean("isMandatory")) {

												if (fieldtype.equalsIgnoreCase("TextFieldWithSwitch")) {
													//A checked switch skips the error check.
													if (!((Switch) requireLayout.findViewById(R.id.swtedtbased)).isChecked()) {
														if (etEnterText.trim().length() == 0
																|| ("price".equalsIgnoreCase(sketchTagVal) && errorMessages.containsKey(sketchTagVal))) {
															requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
															errorMessages.put(sketchTagVal, "");
															Log.e("HLK", sketchTagVal);

															if (verificationVar) {
																try {
																	postData.put("openSection", "" + currentSectionTag);
																	Log.e("LinearLayout openSection", "" + currentSectionTag);
																} catch (Exception e) {
																	e.printStackTrace();
																}
																firstviewNeedsToScroll = childSection;
															}
															verificationVar = false;
														} else {
															requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
														}
													} else {
														requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
													}

												} else if (etEnterText.trim().length() == 0) {
													requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
													errorMessages.put(sketchTagVal, "");
													Log.e("HLK", sketchTagVal);

													if (verificationVar) {
														try {
															postData.put("openSection", "" + currentSectionTag);
															Log.e("Linearlayout else openSection", "" + currentSectionTag);
														} catch (Exception e) {
															e.printStackTrace();
														}
														firstviewNeedsToScroll = childSection;
													}
													verificationVar = false;
												} else {
													requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
												}
											} else {
												// A non-mandatory field stays highlighted while its
												// sketchTag has an error entry. This branch never
												// clears that entry.
												if(errorMessages.containsKey(sketchTagVal)){
													requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
													Log.e("HLK", sketchTagVal);
													if (verificationVar) {
														try {
															postData.put("openSection", "" + currentSectionTag);
															Log.e("Linearlayout else openSection", "" + currentSectionTag);
														} catch (Exception e) {
															e.printStackTrace();
														}
														firstviewNeedsToScroll = childSection;
													}
													verificationVar = false;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "NormalCelltwoRadioGroup":
										// Flags the field only when showRegisterNumber is true and
										// registerNumber is present as JSONObject.NULL. A missing
										// key passes.
										if (postData.optBoolean("showRegisterNumber", false)
												&& postData.has("registerNumber")
												&& JSONObject.NULL == postData.get("registerNumber")) {

											sketchTagVal = tagObj.getString("sketchTag");
											requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
											errorMessages.put(sketchTagVal, "");
											Log.e("HLK", sketchTagVal);
											if (verificationVar) {
												try {
													postData.put("openSection", "" + currentSectionTag);
													Log.e("Linearlayout else openSection", "" + currentSectionTag);
												} catch (Exception e) {
													e.printStackTrace();
												}
												firstviewNeedsToScroll = childSection;
											}
											verificationVar = false;
										} else {
											errorMessages.remove(sketchTagVal);
										}
										break;
									case "NormalTextFieldCell":
									case "NormalTextFieldWithValueCell":
									case "NormalTextViewCell":

										String enteredText = "";
										retrieveView = requireLayout.findViewWithTag("etntevale");
										if (retrieveView != null && !fieldtype.equalsIgnoreCase("TextFieldWithSwitch")) {
											enteredText = "" + ((EditText) retrieveView).getText();
										}

										sketchTagVal = tagObj.getString("sketchTag");
										Log.e("#" + sketchTagVal, enteredText);

										if (tagObj.getBoolean("isMandatory")) {
											if (enteredText.trim().length() == 0) {
												requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
												errorMessages.put(sketchTagVal, "");
												Log.e("HLK", sketchTagVal);

												if (verificationVar) {
													try {
														postData.put("openSection", "" + currentSectionTag);
														Log.e("Linearlayout else openSection", "" + currentSectionTag);
													} catch (Exception e) {
														e.printStackTrace();
													}
													firstviewNeedsToScroll = childSection;
												}
												verificationVar = false;
											} else {
												requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
											}
										} else {
											if(errorMessages.containsKey(sketchTagVal)){
												requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
												Log.e("HLK", sketchTagVal);
												if (verificationVar) {
													try {
														postData.put("openSection", "" + currentSectionTag);
														Log.e("Linearlayout else openSection", "" + currentSectionTag);
													} catch (Exception e) {
														e.printStackTrace();
													}
													firstviewNeedsToScroll = childSection;
												}
												verificationVar = false;
											}
										}
										break;
									case "tofrompicker":
										sketchTagVal = tagObj.getString("sketchTag");
										Log.e("#" + sketchTagVal, "");
										// Here continue skips to the next child of the for loop,
										// not just out of the switch. A mandatory picker is
										// flagged every time it is reached.
										if (!tagObj.getBoolean("isMandatory")) {
											continue;
										}
										requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
										errorMessages.put(sketchTagVal, "");
										Log.e("HLK", sketchTagVal);

										if (verificationVar) {
											try {
												postData.put("openSection", "" + currentSectionTag);
												Log.e("Linearlayout else openSection", "" + currentSectionTag);
											} catch (Exception e) {
												e.printStackTrace();
											}
											firstviewNeedsToScroll = childSection;
										}
										verificationVar = false;
										break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}else if(childSection instanceof ExpandableHeightGridView){
						// With no images, a non-purchase ad expands and highlights the image
						// section. With images, a non-empty description must be a video URL; if it
						// is not, a toast is shown.
						if(imageAdapter.getCount() == 0 && !adType.equalsIgnoreCase("purchase")){
							((ImageView) contactContainer.getChildAt(2)).setImageResource(R.drawable.up_arrow);
							imageChildSection.setVisibility(View.VISIBLE);
							imageChildSection.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
							imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.white));
						} else if(descriptionEdit.getText().length() > 0){
							if(!Utility.isVideoUrl(descriptionEdit.getText().toString().trim())) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_videourl), Toast.LENGTH_SHORT).show();
								imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
								imageChildSection.setBackgroundColor(getResources().getColor(R.color.white));
							} else {
								continue;
							}
						} else {
							((ImageView) contactContainer.getChildAt(2)).setImageResource(R.drawable.down_arrow);
							imageChildSection.setVisibility(View.GONE);
							imageChildSection.setBackgroundColor(getResources().getColor(R.color.white));
							imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.white));
							// The "true" content description is used as a flag on
							// contactContainer.
							contactContainer.setContentDescription("true");
							continue;
						}
						// Reached only on the two error paths above. It ends the click early, so
						// no section is opened and the submit button is not updated.
						return;
					}

				}

				if(!verificationVar) {
					ImageView imgView = (ImageView)openSection.getChildAt(0);
					imgView.setImageResource(R.drawable.deselectedtick);
					imgView.setContentDescription("false");
					((TextView)openSection.getChildAt(1)).setTextColor(getResources().getColor(R.color.graytext));

					scrollToView(firstviewNeedsToScroll);
				}else {
					openSection.requestFocus();
					try {
						TextView headerTitle = (TextView)openSection.getChildAt(1);
						Bundle params = new Bundle();
						// The step number is the tag plus one when this is the last section, when
						// the header is the basic-info title, or when the footer is visible.
						// Otherwise it is the tag itself. For example, tag 2 with a visible footer
						// logs "3. " followed by the header text.
						params.putString("post_ad_step", ""+(isLastSection?currentSectionTag+1:(headerTitle.getText().toString().equalsIgnoreCase(getResources().getString(R.string.pattlbscinfo))?currentSectionTag+1:(footerLayout.getVisibility() == View.VISIBLE?(currentSectionTag+1):currentSectionTag))) +". "+headerTitle.getText().toString());

						MyApplication.logFirebaseEvent(adMode, params);
					} catch (Exception e){e.printStackTrace();}

					animateSection(fullChildSection.getId(),200,35,openSection);

					if(!isLastSection) {
						ImageView imgView = (ImageView) openSection.getChildAt(0);
						imgView.setImageResource(R.drawable.selectedtick);
						imgView.setContentDescription("true");
					}
					((TextView) openSection.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
					openSection.setContentDescription("true");

					int currentChild = Integer.parseInt("" + openSection.getTag());

					Log.e("Current section",""+currentChild);
					// Looks for the next section after this one whose field list is visible. The
					// container index i is stored as openSection, so container indices and section
					// tags must stay aligned.
					for(int i=currentChild+1;i<accessoriesRowContainer.getChildCount();i++){
						View v1 = accessoriesRowContainer.getChildAt(i);
						if(v1 instanceof RelativeLayout){

							RelativeLayout mainSection = (RelativeLayout)v1;
							if(mainSection.getChildAt(1).getVisibility() == View.VISIBLE){
								LinearLayout openNext = (LinearLayout)mainSection.getChildAt(1);
								if(!isLastSection) {
									openNext.setContentDescription("true");
									// Records the completed section by its tag. The last section
									// is never recorded here.
									imageSelectionState.put(currentChild, true);
								}
								// performClick is used only when the next section's header row is
								// hidden, so a section whose header is already showing is not
								// toggled.
								if(((LinearLayout)mainSection.getChildAt(0)).getVisibility() != View.VISIBLE){
									openNext.performClick();
									try {
										postData.put("openSection", "" + i);
										Log.e("verification openSection", ""+currentSectionTag);
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
								openNext.requestFocus();
								scrollToView(openNext);
								Log.e("Opened next section",""+i);
								break;
							}
						}
					}
				}

				// Submit is enabled only once section 1 has been completed and isValidForPost()
				// passes.
				submitButton.setEnabled(imageSelectionState.get(1).equals(true)&&isValidForPost()?true:false);
			}
		});

		fullChildSection.addView(btn);
	}

	/**
	 * Appends a newly picked image with id "-1" and order imageCount. Its name is imageCount,
	 * "_NVIMG_" and the current time as yyyyMMdd_HHmmss, e.g. "3_NVIMG_" plus that stamp. Two
	 * images added in the same second with the same count get the same name.
	 */
	private void addImageItem(String newImagePath, int imageCount) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String nvImgNameRef = imageCount+"_NVIMG_"+dateformat.format(new Date());
		JSONObject img = new JSONObject();
		try {
			img.put("id", "-1");
			img.put("ord",imageCount);
			img.put("orig_name", nvImgNameRef);
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageAdapter.imageItems.add(new ImageItem(newImagePath, img,nvImgNameRef));
		imageAdapter.notifyDataSetChanged();


		// Greys out the add button at the limit. With maxImages still at its default 0, the button
		// is disabled after the first image.
		if(imageAdapter.imageItems.size() >= maxImages){
			addImageButton.setEnabled(false);
			addImageButton.setClickable(false);
			addImageButton.setTextColor(getResources().getColor(R.color.inactive));
		} else {
			addImageButton.setEnabled(true);
			addImageButton.setClickable(true);
			addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));
		}
	}

}
