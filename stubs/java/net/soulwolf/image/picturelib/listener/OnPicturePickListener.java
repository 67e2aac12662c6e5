// Stand-in for soulwolf's picture picker library: receives the local paths of the pictures the
// user chose, or the error that stopped the pick.
package net.soulwolf.image.picturelib.listener;

import java.util.List;

public interface OnPicturePickListener {
    void onSuccess(List<String> pictures);

    void onError(Exception e);
}
