package com.galmetra.models;

import java.io.Serializable;

/** A model type of a make (BeanMakeModel.modelTypes). */
public class BeanItemModeltype implements Serializable {
}
