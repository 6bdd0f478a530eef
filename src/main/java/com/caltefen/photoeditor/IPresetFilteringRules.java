package com.caltefen.photoeditor;

/**
 * An indexed source of filtering rule strings.
 */
public interface IPresetFilteringRules {
	
	/**
	 * Returns the rule string stored at position num.
	 */
	String getFilteringRule (int num);
	
	/**
	 * Get the number of rules
	 * @return the number of stored strings
	 */
	int getFilteringRulessCount();
}
