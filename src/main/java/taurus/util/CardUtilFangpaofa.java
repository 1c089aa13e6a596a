/*
 * Static helpers for card lists and count maps. Each card is an int whose hundreds part is its
 * type, and whose remainder mod 100 sets its colour. Lists can be counted, deduplicated, trimmed
 * of copies or deep-copied. Value-to-count maps can be built from a hand, topped up or queried.
 * Callers pass in their own collections, and the helpers that change them do so in place.
 */
package taurus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardUtilFangpaofa {
	public static int cardNum(int value, List<Integer> cardList){
		int result=0;
		for (Integer integer : cardList) {
			if(integer.intValue()==value){
				result++;
			}
		}
		return result;
	}

	public static boolean checkCard(int event_card,
			Map<Integer, Integer> valueMap) {
		if(valueMap.containsKey(event_card)){
			if(valueMap.get(event_card)>=1){
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds num to an existing count even when num is zero or negative, so a count can drop to zero
	 * or below. A missing key is created only for a positive num.
	 */
	public static void addCard(int value,Map<Integer,Integer> valueMap,int num){
		if(valueMap.containsKey(value)){
			int temp=valueMap.get(value);
			valueMap.put(value, temp+num);
		}else{
			if(num>0){
				valueMap.put(value, num);
			}
		}
	}

    /**
     * Integer division by 100: 107 gives type 1 and 207 gives type 2.
     */
    public static int cardType(int pInt) {
        return pInt / 100;
    }
	
	/**
	 * Only pInt % 100 matters: 107, 202 and 110 are red and 105 is not. isBlackCard is its exact
	 * complement.
	 */
	public static boolean isRedCard(int pInt) {
		return ((pInt % 100 == 2) || (pInt % 100 == 7) || (pInt % 100 == 10));
	}

	public static boolean isBlackCard(int pInt) {
		return ((pInt % 100 != 2) && (pInt % 100 != 7) && (pInt % 100 != 10));
	}

	public static Map<Integer, Integer> getCardNumMap(List<Integer> handCard) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (Integer card : handCard) {
			if (!result.containsKey(card)) {
				result.put(card, 1);
			} else {
				int temp = result.get(card);
				result.put(card, temp + 1);
			}
		}
		return result;
	}

	/**
	 * Stops after number matches. i-- re-checks the index that the next element slid into. A
	 * number of 0 removes nothing, and a negative number never equals the counter, so every match
	 * is removed.
	 */
	public static void removeCard(List<Integer> handCard, int event_card, int number) {
		int removeNum = 0;
		for (int i = 0; i < handCard.size(); i++) {
			if (number == removeNum) {
				return;
			}
			if (handCard.get(i) == event_card) {
				handCard.remove(i);
				i--;
				removeNum++;
			}
		}
	}

	public static void removeGroup(List<int[]> sortedGroup, int event_card) {
		for (int i = 0; i < sortedGroup.size(); i++) {
			int[] temp = sortedGroup.get(i);
			if (temp[0] == event_card) {
				// Arrays use identity equality, so this removes exactly the array just found: the
				// first one whose element 0 matches.
				sortedGroup.remove(temp);
				return;
			}
		}
	}
	
	
	/**
	 * Round-trips the list through Java serialization, so the copy holds newly deserialized
	 * elements. The list and its elements must be serializable, or writeObject throws.
	 */
	public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException { 
	    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
	    ObjectOutputStream out = new ObjectOutputStream(byteOut); 
	    out.writeObject(src); 
	 
	    ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray()); 
	    ObjectInputStream in = new ObjectInputStream(byteIn); 
	    @SuppressWarnings("unchecked") 
	    List<T> dest = (List<T>) in.readObject(); 
	    return dest; 
	} 
	
	
    /**
     * 对listInt原地去重
     */
    @SuppressWarnings("unchecked")
    public static void distinctList(List<Integer> listInt) {
    	// A HashSet drops duplicates but not the original order, so the list comes back in hash
    	// order.
    	Set copy = new HashSet(listInt);
    	listInt.clear();
    	listInt.addAll(copy);	
    }
	
}
