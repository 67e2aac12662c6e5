// Stand-in for soulwolf's picture picker library, which no registry serves: where a picture
// comes from.
package net.soulwolf.image.picturelib;

public enum PictureFrom {
    GALLERY, CAMERA
}
