package com.galmetra.main;

import android.widget.CompoundButton;

import com.rey.material.widget.RadioButton;

import org.json.JSONObject;

/**
 * Keeps a set of radio buttons exclusive and stores the steering side taken from the checked
 * button's tag.
 */
class AdNewPostActivity$14 implements CompoundButton.OnCheckedChangeListener {
    AdNewPostActivity owner;
    RadioButton[] buttons;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Any change marks the form dirty, including the uncheck event of the previous button.
        owner.hasChanges = true;
        // Only the newly checked button triggers a save.
        if (b) {
            JSONObject fields = new JSONObject();

            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == compoundButton) {

                    try {
                        // A tag of "L" in any case gives true. Any other tag, including a null tag
                        // (which becomes "null"), gives false.
                        owner.postData.put("steeringWheelLeft", ("" + compoundButton
                                .getTag())
                                .equalsIgnoreCase(
                                        "L"));

                        fields.put("steeringWheelLeft", ("" + compoundButton.getTag()).equalsIgnoreCase("L"));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                buttons[i].setCheckedImmediately(buttons[i] == compoundButton);
            }

            owner.saveDraft(fields);
        }


    }
}
