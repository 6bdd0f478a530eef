/*
 * Holds nineteen preset filter rules as JSON array strings and hands them out through
 * IPresetFilteringRules in an order shuffled once per instance. Each rule lists objects keyed by a
 * name field, and most end with a frame3 entry that differs only in its num value. The constructor
 * keeps the empty rule at index 0 and fills indexes 1 to 18 with the other base rules in random
 * order. getFilteringRulessCount and getFilteringRule then read that fixed order, so two instances
 * usually differ in order while the first entry stays the same.
 */
package com.caltefen.photoeditor;

import java.util.Random;

class ConstPresetFiltersCollection implements IPresetFilteringRules {

	/**
	 * The empty array is a rule with no steps; because it is placed at index 0 before shuffling,
	 * the duplicate check always rejects it later, which is why slots 1 to 18 end up holding
	 * exactly rules 2 to 19.
	 */
	private static final String rule1 = "[]";
	private static final String rule2 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"scale\":\"1.0\",\"num\":\"2\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule3 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"scale\":\"1.0\",\"num\":\"4\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule4 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid2\"},{\"scale\":\"1.0\",\"num\":\"17\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule5 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid2\"},{\"scale\":\"1.0\",\"num\":\"11\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule6 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid2\"},{\"scale\":\"1.0\",\"num\":\"15\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule7 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid2\"},{\"scale\":\"1.0\",\"num\":\"34\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule8 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"4\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule9 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"12\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule10 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"26\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule11 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"34\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule12 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"16\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule13 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"9\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule14 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"33\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule15 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"26\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule16 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sketch\"}]";
	private static final String rule17 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"toon\"},{\"scale\":\"1.0\",\"num\":\"5\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule18 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"polaroid2\"},{\"scale\":\"1.0\",\"num\":\"16\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule19 = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"posterize\"}]";
	
	/**
	 * Per-instance shuffled order; its length of 19 is what the count method returns, so it must
	 * match the size of BaseRules.
	 */
	private String[] m_filteringRules = new String[19];
	
	/**
	 * Instance initializer block, which runs before the constructor body, so BaseRules is filled
	 * by the time the shuffle reads it; index k holds rule k+1.
	 */
	private final String[] BaseRules = new String[19];{
		BaseRules[0]=rule1;
		BaseRules[1]=rule2;
		BaseRules[2]=rule3;
		BaseRules[3]=rule4;
		BaseRules[4]=rule5;
		BaseRules[5]=rule6;
		BaseRules[6]=rule7;
		BaseRules[7]=rule8;
		BaseRules[8]=rule9;
		BaseRules[9]=rule10;
		BaseRules[10]=rule11;
		BaseRules[11]=rule12;
		BaseRules[12]=rule13;
		BaseRules[13]=rule14;
		BaseRules[14]=rule15;
		BaseRules[15]=rule16;
		BaseRules[16]=rule17;
		BaseRules[17]=rule18;
		BaseRules[18]=rule19;
	};
	
	public ConstPresetFiltersCollection(){
		
		m_filteringRules[0]=rule1;
		
		// Seeding with the clock means two instances built in the same millisecond get the same
		// order.
		Random rgen = new Random();
		rgen.setSeed(System.currentTimeMillis());
		
		// Fill the remaining slots with a random permutation of the base rules
		for(int i=1;i<19;i++){
			// Rejection sampling: draw any of the 19 base indexes and retry if that rule already
			// sits in an earlier slot. For example, at i=1 only rule1 is placed, so r=0 retries
			// while r=5 puts rule6 into slot 1. Draws retry more often as slots fill; for the last
			// slot only 1 of the 19 indexes is accepted.
			boolean found = true;
			while(found){
			  found = false;
			  int r = rgen.nextInt(19);
			  String rul = BaseRules[r];
			  // Matching is by string content over slots 0 to i-1, so every base string must
			  // differ from all the others, or a repeated one could never be placed and this loop
			  // would not end.
			  for(int j=0;j<i;j++)
			    if (m_filteringRules[j].equals(rul)){
			  	  found = true;
			  	  break;
			    }
			  if (!found)
			  	m_filteringRules[i] = rul;
			}
		}
		
	}
	
	@Override
	public int getFilteringRulessCount() {
		return m_filteringRules.length;
	}

	/**
	 * Out-of-range indexes such as -1 or 19 return null instead of throwing, so callers must check
	 * the result.
	 */
	@Override
	public String getFilteringRule(int i) {
		if (i<0 || i>=m_filteringRules.length)
			return null;
		else
			return m_filteringRules[i];
	}

}
