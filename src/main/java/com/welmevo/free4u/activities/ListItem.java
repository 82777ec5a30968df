/*
 * Wraps a ParseObject for display: getValue returns the objectId taken at construction. toString
 * shows nameProp read directly from a Cities object, or otherwise from the object nameProp points
 * to, under the key held in Free4UApplication.lang.
 */
package com.welmevo.free4u.activities;

import com.welmevo.free4u.Free4UApplication;
import com.parse.ParseObject;

class ListItem {
	private String value;
	private ParseObject po;
	private String nameProp;
  
	
    	public ListItem(ParseObject po,String nameProp) {
            this.po = po;
            this.value = po.getObjectId();
            this.nameProp = nameProp;
        }
      
        public String getValue() {
        
			return value;
        }
      
        @Override
        public String toString() {
			String string = "";
			if(this.po.getClassName().equals("Cities"))	{
				string = this.po.getString(nameProp);
			}
			else{
				final ParseObject po = this.po.getParseObject(nameProp);
				System.out.println(po.getClassName());
				System.out.println(po.getObjectId());
				string = po.getString(Free4UApplication.lang);
			}
            return string;
        }
	}
