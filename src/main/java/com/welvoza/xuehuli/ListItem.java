/*
 * Holds one list entry: a type code, values keyed by integer, and its DownInfo.
 */
package com.welvoza.xuehuli;

import java.util.HashMap;
import java.util.Map;

public class ListItem {
	public DownInfo downInfo;
	public int mType;
	public Map<Integer, Object> mMap;
	public ListItem(int type, HashMap<Integer, Object> map,DownInfo downInfo) {
		mType = type;
		mMap = map;
		this.downInfo = downInfo;
	}
}
