package jp.melnevan.android.ExtIOMethod;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One record of the list: lines of text, each with its size, and an optional image on either side.
 * Records are serialized for favorites and for the saved instance state, so every field is of a
 * java.lang or java.util type.
 */
public class MultiLineColListImpl implements MultiLineColList, Serializable {

	private static final long serialVersionUID = 1L;

	// Size of a text added without one
	private static final float DEFAULT_TEXT_SIZE = 14;

	private final ArrayList<String> texts = new ArrayList<String>();
	private final ArrayList<Float> textSizes = new ArrayList<Float>();
	private Integer prefixImageId = null;
	private Integer suffixImageId = null;

	public static MultiLineColListImpl create() {
		return new MultiLineColListImpl();
	}

	public MultiLineColListImpl addText(String text) {
		return addText(text, DEFAULT_TEXT_SIZE);
	}

	public MultiLineColListImpl addText(String text, float size) {
		texts.add(text);
		textSizes.add(size);
		return this;
	}

	public MultiLineColListImpl prefixImage(int imageId) {
		prefixImageId = imageId;
		return this;
	}

	public MultiLineColListImpl suffixImage(int imageId) {
		suffixImageId = imageId;
		return this;
	}

	public int size() {
		return texts.size();
	}

	public String getText(int textIndex) {
		return texts.get(textIndex);
	}

	public float getTextSize(int textIndex) {
		return textSizes.get(textIndex);
	}

	public Integer getPrefixImageId() {
		return prefixImageId;
	}

	public Integer getSuffixImageId() {
		return suffixImageId;
	}
}
