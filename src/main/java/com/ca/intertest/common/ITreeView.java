package com.ca.intertest.common;

/**
 * A view that shows a tree for an input.
 */
public interface ITreeView {

	/**
	 * @param editorInput the new input of the view
	 */
	void setInput(Object editorInput);
}
