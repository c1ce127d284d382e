/*
 * Common data for one news post shown in a ticker: time, text, id, user names, profile image URL
 * and optional image URLs. Subclasses supply the icon, the links and the cache file names for
 * their service. The post's text is exposed through the ticker text interface, and posts order by
 * time.
 */
package syvavo.football.datafeed.news;

import valrarix._syvavo.TickerManager;

import java.util.ArrayList;
import java.util.Date;

public abstract class NewsPost implements TickerManager.TickerTextData, Comparable<NewsPost>
{
    public Date time = null;
    public String text = "";
    public String id = "";
    public String userName = "";
    public String userScreenName = "";
    public String userProfileImageUrl = "";
    /**
     * Null means no image list was provided; toString() and TwitterPost treat null and empty alike
     * as having no image.
     */
    public ArrayList<String> imageUrls = null;

    public abstract int getIconResource();
    
    public abstract String getUrl();
    public abstract String getProfileImageFilename();

    public abstract String getImageUrl();
    public abstract String getImageFilename();
	
	@Override
	public String toString()
	{  
	    String string = "{ id = " + id +
                        "; userName = " + userName +
                        "; userScreenName = " + userScreenName + 
	                    "; text = " + text +
	                    "; time = " + ((time == null) ? "<null>" : time.toString()) + 
	                    "; userProfileImageUrl = " + userProfileImageUrl;
	    
	    // Lists the URLs separated by ", " inside braces, for example "{ a, b }", or prints
	    // <null>.
	    if( imageUrls != null )
	    {
            string += "; imageUrls = { ";
            
            for( int index = 0; index < imageUrls.size(); ++index )
            {
                if( index != 0 )
                {
                    string += ", ";
                }
                
                string += imageUrls.get( index );
            }
            
            string += " }";
	    }
	    else
	    {
	        string += "; imageUrls = <null>";
	    }
	    
        string += " }";
        
        return string;		
	}

	@Override
	public String getTextData()
	{
		return text;
	}

	@Override
	public void setTextData( String textData )
	{
		text = textData;
	}
	
    @Override
    public int compareTo( NewsPost other )
    {
        // Orders by time, oldest first, so both posts need a non-null time before sorting.
        return time.compareTo( other.time );
    }
}
