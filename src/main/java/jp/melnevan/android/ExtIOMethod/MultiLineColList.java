/*
 * Describes one list row: a count of indexed texts, a size per text, and two image ids.
 */
package jp.melnevan.android.ExtIOMethod;

public interface MultiLineColList {
	
	public int size();
	
	// 左から、トップ、つづきの行の表示
	public String getText(int textIndex);
	
	public float getTextSize(int textIndex);
	
	public Integer getPrefixImageId();
	
	public Integer getSuffixImageId();
}
