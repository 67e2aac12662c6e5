/*
 * Lets the user choose entries on the Searchlist screen and type a model text, then returns both
 * to the caller as extras on the launching intent. onCreate restores earlier values from the
 * incoming extras, and tapping the title view launches Searchlist through searchLauncher. That
 * launcher's callback stores the picked ids, the summary text and the make names. saveAndFinish
 * packs those fields, the model text and the include flag into the result. When the GotoList extra
 * is true, the picker opens at once and a successful pick finishes this screen without further
 * input.
 */
package com.galmetra.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.util.InternetConnectionChangeReceiver;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;

public class ActSubMakeModel extends AppCompatActivity {

    TextView summaryText;
    EditText modelText;
    /**
     * Empty unless the caller passes an apiUrl extra; it is handed unchanged to Searchlist.
     */
    String apiUrl="";
    ArrayList<Integer> selectedIds;
    ArrayList<String> selectedMakes;
    String merkkiText = "";
    /**
     * Starts true, but when an apiUrl extra is present it is replaced by the includeMakeModel
     * extra, which defaults to false; e.g. a caller sending apiUrl without the flag ends up with
     * the ignore button checked.
     */
    boolean includeMakeModel = true;
    RadioButton considerSearchButton, ignoreSearchButton;
    /**
     * Set from the GotoList extra; it makes onCreate open the picker immediately and makes the
     * picker callback finish this screen.
     */
    private boolean openListOnStart;

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the activity result API requires.
     */
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {

                        Intent data = result.getData();
                        // A RESULT_OK without data leaves the previous selection and summary
                        // untouched.
                        if(data!=null) {
                            selectedIds = data.getIntegerArrayListExtra("selectedList");
                            summaryText.setVisibility(View.VISIBLE);
                            summaryText.setText(data.getStringExtra("settext"));
                            selectedMakes = data.getStringArrayListExtra("selectedMake");

                            // In GotoList mode a successful pick goes straight back to the caller,
                            // so the user never edits the model on this screen.
                            if (openListOnStart) {
                                saveAndFinish();
                            }
                        }

                    }
                }
            });

    private void saveAndFinish() {

        // Reuses the launching intent as the result, so every incoming extra (apiUrl, merkkitxt,
        // mallitxt, GotoList) travels back with the values written here, and selectedList and
        // includeMakeModel overwrite the incoming ones.
        Intent data = getIntent();
        data.putExtra("selectedList", selectedIds);
        data.putExtra("settext", summaryText.getText().toString());
        data.putExtra("model", modelText.getText().toString());
        data.putExtra("includeMakeModel", includeMakeModel);

        data.putExtra("selectedMake", selectedMakes);

        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Applied after super.onCreate but before setContentView, so the layout inflates with this
        // theme.
        setTheme(R.style.MyActivityTheme);

        setContentView(R.layout.activity_merkki_andmalli);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.markkimalli));
        summaryText = (TextView) findViewById(R.id.inwwmersubtxt);
        modelText = (EditText) findViewById(R.id.edpinvwMalli);
        ignoreSearchButton = (RadioButton) findViewById(R.id.rb_ignoresrch);
        considerSearchButton = (RadioButton) findViewById(R.id.rb_considerSrch);
        openListOnStart = false;

        // Earlier values are restored only when an apiUrl extra is present; without it the ids,
        // texts and flag keep their field defaults.
        if (getIntent().getStringExtra("apiUrl") != null) {
            apiUrl = getIntent().getStringExtra("apiUrl");
            selectedIds = getIntent().getIntegerArrayListExtra("selectedList");
            merkkiText = getIntent().getStringExtra("merkkitxt");
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(merkkiText);
            modelText.setText(getIntent().getStringExtra("mallitxt"));

            includeMakeModel = getIntent().getBooleanExtra("includeMakeModel", false);
            openListOnStart = getIntent().getBooleanExtra("GotoList", false);

        }
        // The two buttons are set as a pair here and in both click listeners, so only one shows
        // checked and includeMakeModel matches it.
        if(includeMakeModel)
        {
            considerSearchButton.setCheckedImmediately(true);
            ignoreSearchButton.setCheckedImmediately(false);
        }
        else
        {
            ignoreSearchButton.setCheckedImmediately(true);
            considerSearchButton.setCheckedImmediately(false);
        }

        TextView titleText = (TextView) findViewById(R.id.invwMerkki);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When offline, a tap only shows a toast, and in GotoList mode the screen then
                // stays open for manual use.
                if (InternetConnectionChangeReceiver.isConnected(ActSubMakeModel.this)) {

                    Intent intent = new Intent(ActSubMakeModel.this, Searchlist.class);
                    intent.putExtra("apiUrl", apiUrl);
                    // The current ids go to Searchlist, and the callback replaces them with
                    // whatever list comes back.
                    intent.putExtra("selectedList", selectedIds);
                    searchLauncher.launch(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        considerSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                considerSearchButton.setCheckedImmediately(true);
                ignoreSearchButton.setCheckedImmediately(false);
                includeMakeModel = true;
            }
        });
        ignoreSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                considerSearchButton.setCheckedImmediately(false);
                ignoreSearchButton.setCheckedImmediately(true);
                includeMakeModel = false;
            }
        });
        // The savedInstanceState check stops a recreated activity, for example after rotation,
        // from launching the picker a second time.
        if (openListOnStart && savedInstanceState == null) {
            titleText.performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.srchdonemenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Both the up arrow and the done action save and return RESULT_OK; neither menu path
        // cancels.
        if (id == android.R.id.home || id == R.id.action_addpost) {
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
