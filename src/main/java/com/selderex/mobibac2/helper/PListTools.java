/*
 * Loads the app's plist assets (calendar, subjects, revision choices, subject contents, comments,
 * training blocks and "imctree" files) and turns them into model objects. Each public getter
 * builds a file name and calls a private parser that reads the file through parseConfigPList and
 * checks each entry's shape, dropping and logging entries that do not match. Calendar, subjects,
 * subject contents, revision choices and comments are parsed once and kept in fields, and imctree
 * titles are kept in a map keyed by subject and suffix. One instance is shared through
 * getInstance, and the revision choices depend on the subjects list.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.SubjectContent;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.model.TrainingBlock;
import com.selderex.mobibac2.model.TrainingChoice;
import com.selderex.mobibac2.model.TrainingItem;
import com.selderex.mobibac2.parser.PListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps one shared instance; every cache below belongs to that instance, so replacing it in
 * getInstance discards all parsed data and the next getter parses the files again.
 */
public class PListTools {
	
	private final Context context;
    private static PListTools uniqueInstance;
    private static final String LOG_TAG = "PListTools";

	private static final String revisionsPList = "revisions.plist";
	private static final String subjectContentsPList = "subjectcontents.plist";
	private static final String subjectsPList = "subjects.plist";
	private static final String calendarPList = "calendar.plist";
	private static final String commentsPList = "comments.plist";
	private static final String dirConfig = "config/";
	private static final String dirPlist = "plist/";
	private static final String revPlistPrefix = "rev";
	
	/**
	 * Read once from resources; when non-empty it is joined with '_' in front of the file names
	 * that ask for a prefix, and it is always part of the training-block file name.
	 */
	private final String plistPrefix;
	
	/**
	 * Cache of titles keyed by subjectId + suffix, filled on first request for each key.
	 */
	private Map<String, String> imctreeTitles;
	
	/**
	 * These lists stay null until the matching getter is first called, which triggers the parse
	 * and stores the result.
	 */
	private List<TestDate> testDates;
    private List<Subject> subjects;
    private List<TrainingChoice> revisionsChoices;
    private List<SubjectContent> subjectContents;
    private List<String> comments;

    /**
     * Stored for callers only; no parser in this class reads it.
     */
    private String subjectId;

	private PListTools(Context context) {
		this.context = context;
		plistPrefix = context.getString(R.string.plist_prefix);
		imctreeTitles = new LinkedHashMap<String, String>();
	}

    /**
     * A new instance is built when none exists or when the caller's context is of a different
     * class than the stored one, compared by class name. Two contexts of the same class reuse the
     * instance and its caches, even if they are different objects.
     */
    public static PListTools getInstance(Context context) {
        if (uniqueInstance == null || !context.getClass().getName().equals(uniqueInstance.context.getClass().getName())) {
    		Log.v(LOG_TAG, "PListTools reinitialization.");
            uniqueInstance = new PListTools(context);
        }
        return uniqueInstance;
    }

    public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

    /**
     * Parses calendar.plist once; later calls return the same list, including an empty list if
     * parsing failed.
     */
    public List<TestDate> getCalendar() {
        if (testDates == null) {
        	testDates = parseCalendar();
        }
        return testDates;
    }	

    public List<Subject> getSubjects() {
        if (subjects == null) {
        	subjects = parseSubjectsList();
        }
        return subjects;
    }

    /**
     * Parsed once and cached like the calendar; each item also records its position in the file.
     */
    public List<SubjectContent> getSubjectContents() {
        if (subjectContents == null) {
        	subjectContents = parseSubjectContentsList();
        }
        return subjectContents;
    }
    
    /**
     * Not cached: each call reads and parses the file again. The name is "rev" + plistPrefix + "_"
     * + subjectId + ".plist", read from plist/ with no further prefix, so a prefix "x" and subject
     * "m" give plist/revx_m.plist.
     */
    public List<TrainingBlock> getTrainingBlocks(String subjectId) {
        return parseTrainingBlockLists(revPlistPrefix + plistPrefix + "_" + subjectId + ".plist");
    }
    
    
    /**
     * The "coaching" subject's files sit in plist/ without the app prefix; every other subject's
     * file is prefixed.
     */
    public String getImctreeTitle(String subjectId, String suffixe) {
    	//prefix if subjectId isn't "coaching"
    	boolean withPrefix = true;
    	if ("coaching".equals(subjectId)) {
    		withPrefix = false;
    	}
    	
    	String imctreeKey = subjectId + suffixe;
    	// A failed parse stores null under the key, so containsKey is then true and the file is
    	// not read again for that key.
    	if (!imctreeTitles.containsKey(imctreeKey)) {
    		imctreeTitles.put(imctreeKey, parseImctreeTitle(imctreeKey + ".plist", withPrefix));
    	}
    	return imctreeTitles.get(imctreeKey);
    }

    
    /**
     * Builds one section per theme, with each item's duration taken from the subject database
     * named by subjectDb.
     */
    public List<ImctreeSection> getImctreeContent(String subjectDb, String subjectId, String suffixe) {
    	//prefix if subjectId isn't "coaching"
    	boolean withPrefix = true;
    	if ("coaching".equals(subjectId)) {
    		withPrefix = false;
    	}
        return parseImctree(subjectId + suffixe + ".plist", subjectDb, subjectId, withPrefix, false, false);
    }

    /**
     * Returns theme title to list of document ids, in file order, without creating item objects or
     * reading any database.
     */
    public Map<String, List<String>> getImctreeImcdocIds(String subjectId, String suffixe) {
    	//prefix if subjectId isn't "coaching"
    	boolean withPrefix = true;
    	if ("coaching".equals(subjectId)) {
    		withPrefix = false;
    	}
    	return parseImctreeImcdocIds(subjectId + suffixe + ".plist", withPrefix);
    }
    

	/**
	 * Passes no database because the sound mode reads durations from the ".length.txt" files
	 * instead.
	 */
	public List<ImctreeSection> getImctreeSounds(String subjectId, String suffixe) {
		// always with prefix
        return parseImctree(subjectId + suffixe + ".plist", null, subjectId, true, false, true);
	}
	
	
	/**
	 * Mark mode: each item gets its mark and maximum mark from the database instead of a duration.
	 */
	public List<ImctreeSection> getImctreeTests(String subjectDb, String subjectId, String suffixe) {
		// always with prefix
		return parseImctree(subjectId + suffixe + ".plist", subjectDb, subjectId, true, true, false);
	}

	
    /**
     * Calls getSubjects while parsing, so this may also trigger and cache the subjects parse.
     */
    public List<TrainingChoice> getRevisionsChoices() {
        if (revisionsChoices == null) {
        	revisionsChoices = parseRevisionsChoicesList();
        }
        return revisionsChoices;
    }	

    public List<String> getComments() {
        if (comments == null) {
        	comments = parseComments();
        }
        return comments;
    }	

    
    /**
     * Defaults to a prefixed file name; call the four-argument form with false for "coaching".
     */
    public String retrieveThemeName(String imcdocId, String subjectId, String suffixe) {
		return retrieveThemeName(imcdocId, subjectId, suffixe, true);
	}

	public String retrieveThemeName(String imcdocId, String subjectId, String suffixe, boolean withPrefix) {
		return parseToRetrieveThemeName(imcdocId, subjectId + suffixe + ".plist", withPrefix);
	}
	
	
	/**
	 * Entries not matching the expected shape are skipped, so an unreadable file yields an empty
	 * list rather than null.
	 */
	private List<TestDate> parseCalendar() {

		List<TestDate> testDates = new ArrayList<TestDate>();
		// One calendar object is reused for every entry; getTime returns a separate Date each
		// time, and only year, month and day are set, so the time of day is that of the parse.
		Calendar gregorianCalendar = GregorianCalendar.getInstance();
        Object plistRoot = parseConfigPList(calendarPList, dirConfig, true);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
        	for (Object entry : plistData) {
        		if (entry instanceof ArrayList<?>) {
        			List<String> entryData = (ArrayList<String>)entry;
        			if (entryData.size() == 4) {
        				TestDate testDate = new TestDate();
        				                
        				testDate.setSubject(entryData.get(0));
                        
        				// entries are [subject, day, month, year]
        				gregorianCalendar.set(Integer.valueOf(entryData.get(3)), Integer.valueOf(entryData.get(2)) - 1, Integer.valueOf(entryData.get(1)));
        				testDate.setDate(gregorianCalendar.getTime());
        				
        				testDates.add(testDate);
        			}
        			else {
        				Log.e(LOG_TAG, "Invalid Calendar PList format.");
        			}
        		}
        	}
        }
        
		return testDates;
	}


	/**
	 * Each entry must be a five-element list: id, title, database prefix, list of integer
	 * categories, icon code.
	 */
	private List<Subject> parseSubjectsList() {

		List<Subject> subjects = new ArrayList<Subject>();
        Object plistRoot = parseConfigPList(subjectsPList, dirConfig, true);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
        	for (Object entry : plistData) {
        		if (entry instanceof ArrayList<?>) {
        			List<Object> entryData = (ArrayList<Object>)entry;
        			if (entryData.size() == 5) {
        				// Once a check fails the flag stays false, which short-circuits the later
        				// checks, and the subject is logged instead of added.
        				boolean blnAllRight = true;
        				Subject subject = new Subject();
        				                
        				if (entryData.get(0) instanceof String) {
        					subject.setId(String.valueOf(entryData.get(0)));
        				} else {
        					blnAllRight = false;
        				}
        				
                        if (blnAllRight && entryData.get(1) instanceof String) {
                        	subject.setTitle(String.valueOf(entryData.get(1)));
                        } else {
    						blnAllRight = false;
                        }

                        if (blnAllRight && entryData.get(2) instanceof String) {
                        	subject.setDbPrefix(String.valueOf(entryData.get(2)));
                        } else {
    						blnAllRight = false;
                        }

                        //node 4 
                        if (blnAllRight && entryData.get(3) instanceof ArrayList<?>) {
        			    	List<Object> categoriesData = (ArrayList<Object>)entryData.get(3);
                           	List<Integer> subCategories = new ArrayList<Integer>();
                    		for (Object categoryData : categoriesData) {
                        		// A single non-Integer category rejects the whole subject; the
                        		// remaining categories are then not added.
                        		if (blnAllRight && categoryData instanceof Integer) {
                        			subCategories.add((Integer)categoryData);
                            	} else {
        						    blnAllRight = false;
                            	}
                    		}
                    		if (blnAllRight) {
                        		subject.setSubCategories(subCategories);
                    		}
                        }

        				// The icon code is optional: a non-String fifth element leaves it unset
        				// without rejecting the subject.
        				if (blnAllRight && entryData.get(4) instanceof String) {
        					subject.setIconCode(String.valueOf(entryData.get(4)));
        				}
        				
        				if (blnAllRight) {
        					subjects.add(subject);
        				}
        				else {
        					Log.e(LOG_TAG, "Invalid Subjects PList format.");
        				}
        			}
        			else {
        				Log.e(LOG_TAG, "Invalid Subjects PList format.");
        			}
        		}
       		    else {
       		    	Log.e(LOG_TAG, "Invalid Subjects PList format.");
       		    }
        	}
        }
        
		return subjects;
	}
	

	/**
	 * The first entry is [title, noneChoice] and takes its choices from the subject titles; every
	 * later entry is [title, noneChoice, list of choice strings].
	 */
	private List<TrainingChoice> parseRevisionsChoicesList() {

		List<TrainingChoice> revisionsChoices = new ArrayList<TrainingChoice>();
        Object plistRoot = parseConfigPList(revisionsPList, dirConfig, true);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;

        	for (Object entry : plistData) {
        		// the first entry takes its choices from the subjects list
        		if (plistData.indexOf(entry)  == 0) {
            		List<Subject> subjects = getSubjects();
            		if (entry instanceof ArrayList<?>) {
            			List<Object> entryData = (ArrayList<Object>)entry;
            			if (entryData.size() == 2) {
            				boolean blnAllRight = true;
            				TrainingChoice revisionsChoice = new TrainingChoice();
            				                
            				if (entryData.get(0) instanceof String) {
            					revisionsChoice.setTitle(String.valueOf(entryData.get(0)));
            				} else {
        						blnAllRight = false;
            				}
            				
                            if (blnAllRight && entryData.get(1) instanceof String) {
                    			revisionsChoice.setNoneChoice(String.valueOf(entryData.get(1)));
                            } else {
        						blnAllRight = false;
                            }
                           
                            if (blnAllRight) {
                            	List<String> choices = new ArrayList<String>();
                        		// Choices follow the order of getSubjects, which is the order of
                        		// subjects.plist minus any rejected subjects.
                        		for (Subject subject : subjects) {
                        			choices.add(subject.getTitle());
                        		}
                            	
                            	revisionsChoice.setChoices(choices);
                            	revisionsChoices.add(revisionsChoice);
                            } else {
        						Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
                            }

            			}
            			else {
            				Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
            			}
            		}
        		} else {
        			if (entry instanceof ArrayList<?>) {
            			List<Object> entryData = (ArrayList<Object>)entry;
            			if (entryData.size() == 3) {
            				boolean blnAllRight = true;
            				TrainingChoice revisionsChoice = new TrainingChoice();
            				                                    
            				if (entryData.get(0) instanceof String) {
            					revisionsChoice.setTitle(String.valueOf(entryData.get(0)));
            				} else {
        						blnAllRight = false;
            				}
            				
                            if (blnAllRight && entryData.get(1) instanceof String) {
                            	revisionsChoice.setNoneChoice(String.valueOf(entryData.get(1)));
                            } else {
        						blnAllRight = false;
                            }
	
                            // Later entries need an explicit list of strings; one non-String
                            // choice rejects the whole entry.
                            if (blnAllRight && entryData.get(2) instanceof ArrayList<?>) {
            			    	List<Object> choicesData = (ArrayList<Object>)entryData.get(2);
                               	List<String> choices = new ArrayList<String>();
                        		for (Object subjectData : choicesData) {
                            		if (blnAllRight && subjectData instanceof String) {
                                    	choices.add(String.valueOf(subjectData));
                                	} else {
            						    blnAllRight = false;
                                	}
                        		}
                        		if (blnAllRight) {
                            		revisionsChoice.setChoices(choices);
                        		}
                            }  
                            else {
    						    blnAllRight = false;
                            }

                            if (blnAllRight) {
                            	revisionsChoices.add(revisionsChoice);
                            } else {
        						Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
                            }

            			}
            			else {
            				Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
            			}
            		}
        		}
        	}
        }
		
		return revisionsChoices;
	}	
	

	/**
	 * Each entry must be three strings: id, title and the suffix that is later appended to a
	 * subject id to name its imctree file.
	 */
	private List<SubjectContent> parseSubjectContentsList() {

		List<SubjectContent> subjectContents = new ArrayList<SubjectContent>();
        Object plistRoot = parseConfigPList(subjectContentsPList, dirConfig, true);

        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
        	for (Object entry : plistData) {
        		if (entry instanceof ArrayList<?>) {
        			List<Object> entryData = (ArrayList<Object>)entry;
        			if (entryData.size() == 3) {
        				boolean blnAllRight = true;
        				SubjectContent subjectContent = new SubjectContent();
        				                
                        // The index is the entry's position in the raw file, counted before
                        // rejected entries are removed, so stored indexes can have gaps; a
                        // duplicate entry gets the index of its first occurrence.
                        subjectContent.setIndex(plistData.indexOf(entry));

        				if (entryData.get(0) instanceof String) {
        					subjectContent.setId(String.valueOf(entryData.get(0)));
        				} else {
        					blnAllRight = false;
        				}
        				
                        if (blnAllRight && entryData.get(1) instanceof String ) {
                        	subjectContent.setTitle(String.valueOf(entryData.get(1)));
                        } else {
    						blnAllRight = false;
                        }

                        if (blnAllRight && entryData.get(2) instanceof String ) {
                        	subjectContent.setSuffixe(String.valueOf(entryData.get(2)));
                        } else {
    						blnAllRight = false;
                        }

        				if (blnAllRight) {
        					subjectContents.add(subjectContent);
        				}
        				else {
        					Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
        				}
        			}
        			else {
        				Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
        			}
        		}
       		    else {
       		    	Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
       		    }
        	}
        }
	    
		return subjectContents;
	}	
	

	/**
	 * Each block is [time block id as a numeric string, list of items], and each item is five
	 * strings whose fourth is numeric.
	 */
	private List<TrainingBlock> parseTrainingBlockLists(String plist) {

		List<TrainingBlock> trainingBlocks = new ArrayList<TrainingBlock>();
		Log.v(LOG_TAG,"Training block PList parsing : " + plist);
        Object plistRoot = parseConfigPList(plist, dirPlist, false);

        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> blocks = (ArrayList<Object>)plistRoot;
        	for (Object block : blocks) {

        		if (block instanceof ArrayList<?>) {
        			List<Object> datasBlock = (ArrayList<Object>)block;
        			if (datasBlock.size() == 2) {
        				boolean blnAllRight = true;
		                TrainingBlock trainingBlock = new TrainingBlock();

        				if (datasBlock.get(0) instanceof String) {
        					String timeBlockId = datasBlock.get(0).toString();
        					// Integer.valueOf converts the string id, so "3" becomes block id 3.
        					trainingBlock.setTimeBlockId(Integer.valueOf(timeBlockId));
        				} else {
        					blnAllRight = false;
        				}

                        if (blnAllRight && datasBlock.get(1) instanceof ArrayList<?>) {
                        	List<Object> items = (ArrayList<Object>)datasBlock.get(1);
                        	for (Object item : items) {
                        		// Once one item fails, the flag skips the rest, and the whole
                        		// block is dropped and logged rather than kept with only some of
                        		// its items.
                        		if (blnAllRight && item instanceof ArrayList<?>) {
                        			List<String> datasItem = (ArrayList<String>)item;
                        			if (datasItem.size() == 5) {
		                        		// Items keep the order they have in the file; the fourth
		                        		// string becomes the item's integer field.
		                        		TrainingItem trainingItem = new TrainingItem(datasItem.get(0), datasItem.get(1), datasItem.get(2), Integer.valueOf(datasItem.get(3)), datasItem.get(4));
		                                trainingBlock.addItem(trainingItem);
		                    		}
		                    		else {
				        				blnAllRight = false;
		                    		}
	                        	} else {
                					blnAllRight = false;
                            	}
                        	}
                        } else {
    						blnAllRight = false;
                        }
	                    if (blnAllRight) {
	                        trainingBlocks.add(trainingBlock);        				
	                	} else {
		        			Log.e(LOG_TAG,"Invalid Revisions PList " + plist + " format.");
	                	}
        			}
        			else {
        				Log.e(LOG_TAG,"Invalid Revisions PList " + plist + " format.");
        			}
        		}
        		else {
        			Log.e(LOG_TAG,"Invalid Revisions PList " + plist + " format.");
        		}
        	}
        }
	    
		return trainingBlocks;
	}
	

    /**
     * The title is the first element of the root list; the parsers below read the sections from
     * the second element.
     */
    private String parseImctreeTitle(String plist, boolean withPrefix) {
    	
    	String title = null;
		
        Object plistRoot = parseConfigPList(plist, dirPlist, withPrefix);
        if (plistRoot instanceof ArrayList<?>) {
        	// Only the first element is inspected; any other root type, or a non-String first
        	// element, is logged and gives null.
        	Object plistData = ((ArrayList<Object>)plistRoot).get(0);
				if (plistData instanceof String) {
    				title = String.valueOf(plistData);
    			}
				else {
        			Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
				}
			}
        else {
        	Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
        }
        return title;
	}
	

	/**
	 * Root layout: element 1 is a map from section title to rows, each row being [imcdocId,
	 * title]. The two flags choose where each item's extra value comes from, and marks win when
	 * both are set.
	 */
	private List<ImctreeSection> parseImctree(String plist, String subjectDb, String subjectId, boolean withPrefix, boolean withMarks, boolean withSound) {

		List<ImctreeSection> sections = new ArrayList<ImctreeSection>();

        Object plistRoot = parseConfigPList(plist, dirPlist, withPrefix);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
       		Object dataSections = plistData.get(1);
			// The map type is checked as LinkedHashMap, whose iteration follows insertion order,
			// so sections come out in the order the parser stored them.
			if (dataSections instanceof LinkedHashMap<?,?>) {
	       		Map<String,Object> hmDataSections = (LinkedHashMap<String,Object>)dataSections;
           		for (Entry<String,Object> e : hmDataSections.entrySet()) {
    	        	String key = e.getKey();
    	        	Object value = e.getValue();
	        		boolean blnAllRight = true;
    	        	ImctreeSection imctreeSection = new ImctreeSection();

					// The key is typed as String, so this check only fails for a null key.
					if (key instanceof String) {
						imctreeSection.setTitle(key);
					} else {
    					blnAllRight = false;
                    }
					
    				if (blnAllRight && value instanceof ArrayList<?>) {
    					List<Object> rows = (ArrayList<Object>)value;
	                    List<ImctreeItem> items = new ArrayList<ImctreeItem>();
	            		// Every row is processed even after one fails, so database or file reads
	            		// still happen for later rows before the section is dropped.
	            		for (Object row : rows) {
	                		if (row instanceof ArrayList<?>) {
	                			List<String> datasRow = (ArrayList<String>)row;
	                			if (datasRow.size() == 2) {
	                				ImctreeItem imctreeItem = new ImctreeItem();
	                				imctreeItem.setImcdocId(datasRow.get(0));
	                				imctreeItem.setTitle(datasRow.get(1));
	                				if (withMarks) {
	                					// The helper returns a list whose first value is used as
	                					// the mark and second as the maximum mark.
	                					List<Integer> markInfos = AndroidUtils.retrieveMarkFromDb(context, subjectId, datasRow.get(0));
	                					imctreeItem.setMark(markInfos.get(0));
	                					imctreeItem.setMaxMark(markInfos.get(1));
	                				} else if (withSound) {
	                					imctreeItem.setDuration(retrieveDurationFromFile(datasRow.get(0)));
	                				} else {
	                					// Gives 0 when subjectDb is null; see
	                					// retrieveDurationFromDb.
	                					imctreeItem.setDuration(retrieveDurationFromDb(subjectDb, datasRow.get(0)));
	                				}
	                				
	                				items.add(imctreeItem);
	                    		} else {
	    	    					blnAllRight = false;
	                    		}
	                    	} else {
    	    					blnAllRight = false;
	                    	}
	                	}
	            		if (blnAllRight) {
	                		// Rows are only set when all of them are valid, and an invalid section
	                		// is logged and left out of the result, so the result holds complete
	                		// sections only.
	                		imctreeSection.setRows(items);
	            		}
                    } else {
						blnAllRight = false;
                    }
    				if (blnAllRight) {
    					sections.add(imctreeSection);
    				} else {
            			Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
    				}
				}
			} else {
    			Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
			}
		}
        else {
        	Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
        }
        return sections;
	}
	

	/**
	 * Same layout as parseImctree, but only the first string of each row is kept, giving section
	 * title to ordered list of imcdoc ids.
	 */
	private Map<String, List<String>> parseImctreeImcdocIds(String plist, boolean withPrefix) {

		Map<String, List<String>> imcdocIds = new LinkedHashMap<String, List<String>>();

        Object plistRoot = parseConfigPList(plist, dirPlist, withPrefix);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
       		Object dataSections = plistData.get(1);
			if (dataSections instanceof LinkedHashMap<?,?>) {
	       		Map<String,Object> hmDataSections = (LinkedHashMap<String,Object>)dataSections;
           		for (Entry<String,Object> e : hmDataSections.entrySet()) {
    	        	String key = e.getKey();
    	        	Object value = e.getValue();
	        		boolean blnAllRight = true;

    				// A section whose value is not a list is skipped with no log entry, unlike
    				// malformed rows, which are logged.
    				if (value instanceof ArrayList<?>) {
    					List<Object> rows = (ArrayList<Object>)value;
	                    List<String> items = new ArrayList<String>();
	                    
	            		for (Object row : rows) {
	                		// After the first malformed row the flag stays false, so later rows
	                		// are not added and the whole section is left out of the map.
	                		if (blnAllRight && row instanceof ArrayList<?>) {
	                			List<String> datasRow = (ArrayList<String>)row;
	                			if (datasRow.size() == 2) {
	                				items.add(datasRow.get(0));
	                    		} else {
	    	    					blnAllRight = false;
	                    		}
	                    	} else {
    	    					blnAllRight = false;
	                    	}
	                	}
	            		if (blnAllRight) {
	            			imcdocIds.put(key, items);
	            		} else {
	            			Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
	    				}
                    }
				}
			} else {
    			Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
			}
		}
        else {
        	Log.e(LOG_TAG,"Invalid Imctree PList " + plist + " format.");
        }
        return imcdocIds;
	}
	

	/**
	 * Expects a flat list of strings; non-String entries are logged and skipped while the other
	 * strings are kept.
	 */
	private List<String> parseComments() {
		List<String> comments = new ArrayList<String>();
        Object plistRoot = parseConfigPList(commentsPList, dirConfig, true);

        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
        	for (Object entry : plistData) {
        		if (entry instanceof String) {
        			comments.add(String.valueOf(entry));
        		}
       		    else {
       		    	Log.e(LOG_TAG, "Invalid comments pList format.");
       		    }
        	}
        } else {
   		    Log.e(LOG_TAG, "Invalid comments pList format.");
        }
		return comments;
	}	
	

	/**
	 * Searches every section for a row whose first string equals imcdocId and returns that
	 * section's title, or "" when nothing matches or the file cannot be read.
	 */
	private String parseToRetrieveThemeName(String imcdocId, String plist, boolean withPrefix) {
		
		String themeName = "";
		
        Object plistRoot = parseConfigPList(plist, dirPlist, withPrefix);
        if (plistRoot instanceof ArrayList<?>) {
        	List<Object> plistData = (ArrayList<Object>)plistRoot;
       		Object dataSections = plistData.get(1);
			if (dataSections instanceof LinkedHashMap<?,?>) {
	       		Map<String,Object> hmDataSections = (LinkedHashMap<String,Object>)dataSections;
           		// The loop never stops early, so if the id appears in several sections, the last
           		// one in map order wins.
           		for (Entry<String,Object> e : hmDataSections.entrySet()) {
    	        	String key = e.getKey();
    	        	Object value = e.getValue();
	        		boolean blnAllRight = true;

    				if (key instanceof String && value instanceof ArrayList<?>) {
    					List<Object> rows = (ArrayList<Object>)value;
	            		for (Object row : rows) {
	                		if (row instanceof ArrayList<?>) {
	                			List<String> datasRow = (ArrayList<String>)row;
	                			if (datasRow.size() == 2) {
	                				// Assumes the row's first element is non-null; a match found
	                				// before a malformed row is still kept, because a bad row is
	                				// only logged.
	                				if (datasRow.get(0).equals(imcdocId)) {
	                					themeName = key;
	                				}
	                    		} else {
	    	    					blnAllRight = false;
	                    		}
	                    	} else {
    	    					blnAllRight = false;
	                    	}
	                	}
                    } else {
						blnAllRight = false;
                    }
    				// Logged once per bad section, and the search goes on through the remaining
    				// sections.
    				if (!blnAllRight) {
            			Log.e(LOG_TAG,"Retrieve themeName: invalid Imctree PList " + plist + " format.");
    				}
				}
			} else {
    			Log.e(LOG_TAG,"Retrieve themeName: invalid Imctree PList " + plist + " format.");
			}
		}
        else {
        	Log.e(LOG_TAG,"Retrieve themeName: invalid Imctree PList " + plist + " format.");
        }
        return themeName;
	}


    // Parses an asset plist, optionally prefixed by the app's plist prefix; returns null on failure
    private Object parseConfigPList(String plistFilename, String directory, boolean specifyPrefix) {
   		
    	// Stays null when opening or parsing fails, so callers see a non-list root and fall back
    	// to an empty result or null title.
    	Object config = null;
		String plistFile = plistFilename;
		if (specifyPrefix && plistPrefix != null && plistPrefix.length() > 0) {
        	// With a prefix "x", the call for calendar.plist in config/ opens
        	// config/x_calendar.plist; an empty or missing prefix leaves the name unchanged.
        	plistFile = plistPrefix + '_' + plistFile;
		}

    	PListParser plistParser = null;
    	try {
    		// Any exception from opening the asset or building the parser is caught here, so none
    		// reaches the callers.
    		plistParser = new PListParser(context.getAssets().open(directory + plistFile));
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "An exception has occurred during PList parsing :" + directory + plistFile);
    		e.printStackTrace();
    	}
    	
    	if (plistParser != null) {
    		Log.v(LOG_TAG, "plistParser not null");
    		config = plistParser.getRoot();
    	} else {
    		Log.v(LOG_TAG, "plistParser null");
    	}
    	return config;
    }


	/**
	 * Reads a sound's length from a text file stored beside it, for example
	 * sounds/id.m4a.length.txt, and returns 0 if the file cannot be read.
	 */
	private int retrieveDurationFromFile(String imcdocId) {

		int duration = 0;
		String filename = "sounds/" + imcdocId + ".m4a" + ".length.txt";
		
		InputStream is = null;
		try {
    		// A resource flag picks the source: the APK expansion zip, located by the stored last
    		// version code with patch version 0, or the app's bundled assets.
    		if (context.getResources().getBoolean(R.bool.use_apk_expansion_files)) {
        		ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, GlobalPreferences.getInstance().getLastVersionCode(), 0);
        		is = expansionFile.getInputStream(filename);
    		} else {
    			AssetManager assetManager = context.getAssets();
    			is = assetManager.open(filename);
    		}
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			// Lines are joined with no separator before parsing, so a file holding "12" and "3" on
			// two lines gives 123.
			for (String line; (line = r.readLine()) != null; ) {
			    total.append(line);
			}			
			is.close();
			duration = Integer.parseInt(total.toString());
		} catch (IOException e) {
    		Log.e(LOG_TAG, "An exception has occurred during file reading :" + filename);
    		e.printStackTrace();
		}
    	return duration;
	}
	
	
	/**
	 * Opens a database helper for each call and closes it before returning; the third argument is
	 * true only for "coaching.db". With no database name the duration is 0.
	 */
	private int retrieveDurationFromDb(String subjectDb, String imcdocId) {
		
		int time = 0;

		if (subjectDb != null) {
			ImcdocTools imcdocTools = new ImcdocTools(subjectDb, context, "coaching.db".equals(subjectDb));

			time = imcdocTools.loadImcdocDuration(imcdocId);
	        
	    	imcdocTools.closeDatabase();
		}
    	return time;
	}
	
}
