/*
 * Turns server JSON responses into lists of the app's model objects: episodes, title sheets,
 * season listings, the user's saved titles, home listings, playback links, user data and news.
 * Each public method walks a fixed path of keys under "Data", reads string fields, converts some
 * to int or boolean, and builds Capitulo, Ficha, Enlace, User or Noticia objects. The methods
 * share no state and can be called in any order. Only obtFichaInfoJSON uses the two private
 * helpers. Failure is reported in different ways: some methods return null, some an empty list and
 * some a partial list, so each caller must check for the case its method produces.
 */
package mx.zentarix.playmlite.android.data;

import java.util.ArrayList;

import mx.zentarix.playmlite.android.models.Capitulo;
import mx.zentarix.playmlite.android.models.Enlace;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.models.Noticia;
import mx.zentarix.playmlite.android.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so one instance can be reused for any number of calls.
 */
public class ObtRecursos {

	/**
	 * Reads one episode summary from Data and returns it in a one-element list, or null if any key
	 * is missing or Season or Episode is not an integer. For example, Season "2", Episode "5" and
	 * Viewed "no" give Capitulo(title, false, 2, 5).
	 */
	public ArrayList<Capitulo> obtCapInfoJSON(JSONObject response, int type)
	{
		ArrayList<Capitulo> arr = new ArrayList<Capitulo>();
    	try 
        {
           JSONObject dataJS = response.getJSONObject("Data");
           String Title=dataJS.getString("Title");
           String Viewed=dataJS.getString("Viewed");
           String Season=dataJS.getString("Season");
           String Episode=dataJS.getString("Episode");
           
           Capitulo capi = new Capitulo(
        		   				Title, 
        		   				Viewed.equals("yes"),
        		   				Integer.parseInt(Season),
        		   				Integer.parseInt(Episode)
        		   				);
           
           arr.add(capi);
           
        }
		catch (Exception e)
		{
		   // Null, not an empty list, is how callers of this method learn that parsing failed.
		   arr = null;
		}
        return arr;
	}
	
	/**
	 * Returns Data.Info.OriginalTitle, or null when any level of that path is missing; the
	 * exception is dropped.
	 */
	public String getOriginalTitle(JSONObject response)
	{
		String OriginalTitle=null;
    	try 
        {
           JSONObject dataJS = response.getJSONObject("Data").getJSONObject("Info");
           OriginalTitle=dataJS.getString("OriginalTitle");          
        }
		catch (Exception e)
		{	
		}
        return OriginalTitle;
	}
	
	/**
	 * Builds one Ficha from Data.Info and returns it in a one-element list. If a required field is
	 * missing or Duration is not an integer, it prints the stack trace and returns an empty list,
	 * never null.
	 */
	public ArrayList<Ficha> obtFichaInfoJSON(JSONObject response, int type)
	{
		ArrayList<Ficha> arr = new ArrayList<Ficha>();
    	try 
        {
           JSONObject dataJS = response.getJSONObject("Data").getJSONObject("Info");
           String Title=dataJS.getString("Title");
           String Cover=dataJS.getString("Cover");
           String type1=dataJS.getString("Type");
           String IsSerie=dataJS.getString("IsSerie");
           String Status;
           String Seasons;
           // Only the exact string "1" counts as a series. Films get empty Status and Seasons, so
           // Status.equals("emission") below is false for them.
           if (IsSerie.equals("1"))
           {
        	   Status=dataJS.getString("Status");
        	   Seasons=dataJS.getString("Seasons");
           }
           else
           {
        	   Status="";
        	   Seasons="";
           }
           String Year=dataJS.getString("Year");
           String Duration=dataJS.getString("Duration");
           String Country=dataJS.getString("Country");
           String Sinopsis=dataJS.getString("Sinopsis");

           JSONArray crewArr;
           JSONArray repArr;
           // The crew lookup has its own catch. A missing Crew block or cast group leaves both
           // arrays empty, and the sheet is still built with placeholder text.
           try
           {
               //Obtener datos de los crew
               crewArr = dataJS.getJSONObject("Crew").getJSONArray("Item");
               // getCrewIndex returns 0 when no group is named "Reparto", so in that case the
               // persons of the first group are read as the cast.
               int repN = getCrewIndex(crewArr, "Reparto");
               repArr = crewArr.getJSONObject(repN).getJSONObject("Persons").getJSONArray("Item");
           }
           catch (Exception e)
           {
               crewArr = new JSONArray();
               repArr = new JSONArray();
           }

           String Dir;
           try {
               int dirN = getCrewIndex(crewArr, "Dirección");
               // Series take the first entry of a Persons.Item array, while films expect Item to
               // be a single object. If the shape is the other one, the call throws and the
               // director becomes "Sin informacion".
               if (IsSerie.equals("1"))
                   Dir = getCreador(crewArr.getJSONObject(dirN).getJSONObject("Persons").getJSONArray("Item").getJSONObject(0));
               else
                   Dir = getCreador(crewArr.getJSONObject(dirN).getJSONObject("Persons").getJSONObject("Item"));
           } catch (Exception e) {
               Dir = "Sin informacion";
           }

           String Rep;
           // Joins the names of at most the first four cast members with ", " and trims the last
           // separator. For example, six names A to F give "A, B, C, D", and two names give "A,
           // B". A member without Name throws to the outer catch, and the whole sheet is lost.
           if (repArr.length()>0)
           {
               String jt="";
               if (repArr.length()<4)
               {
                   for (int i = 0; i < repArr.length(); i++)
                   {
                       jt += repArr.getJSONObject(i).getString("Name")+", ";
                   }
               }
               else
               {
                   for (int i = 0; i < 4; i++)
                   {
                       jt += repArr.getJSONObject(i).getString("Name")+", ";
                   }
               }
               Rep=jt.substring(0, jt.length() - 2);
           }
           else Rep="Sin informacion";

           // Duration must parse as an int; otherwise the outer catch leaves the list empty.
           Ficha fich = new Ficha(Title, Cover, type1, Status.equals("emission"), Seasons, Year, Integer.parseInt(Duration), Country, Sinopsis, IsSerie.equals("1"), Dir, Rep);
           arr.add(fich);
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
        return arr;
	}

    /**
     * Returns Name when the As text contains "Creador" or "Director", otherwise "". A missing As
     * or Name key also gives "", and so does an empty object, because the loop body then never
     * runs.
     */
    private String getCreador(JSONObject person)
    {
        int i=0;
        while (i<person.length())
        {
            try
            {
               if (person.getString("As").contains("Creador")||person.getString("As").contains("Director"))
                    return person.getString("Name");
            }
            catch (JSONException e)
            {
                return "";
            }
            i++;
        }
        return "";
    }

    /**
     * Returns the index of the group whose GroupName equals groupName. It returns 0 when none
     * matches or when an entry lacks GroupName.
     */
    private int getCrewIndex(JSONArray crewArr, String groupName)
    {
    	for (int i=0; i<crewArr.length(); i++)
    	{
            try {
                if (crewArr.getJSONObject(i).getString("GroupName").equals(groupName))
                    return i;
            } catch (JSONException e) {
                // An entry without GroupName ends the search at once, even if a later entry would
                // match.
                return 0;
            }
    	}
		return 0;
    }
	
	/**
	 * Tries three layouts in turn, and each new try drops the partial list. If Info.Seasons equals
	 * the number of Season entries, entry i is season i+1. Otherwise entry 0 is skipped and entry
	 * i is season i. For example, Seasons "3" with 3 entries gives seasons 1 to 3; Seasons "3"
	 * with 4 entries reads entries 1 to 3 as seasons 1 to 3.
	 */
	public ArrayList<Capitulo> obtFichaSeasonsJSON(JSONObject response, int type)
	{
		ArrayList<Capitulo> arr = new ArrayList<Capitulo>();
		try 
        {
           JSONArray seasonJSArr = response.getJSONObject("Data").getJSONObject("Seasons").getJSONArray("Season");
           // The count is compared as text, so "3" matches String.valueOf(3) but "03" does not.
           if (response.getJSONObject("Data").getJSONObject("Info").getString("Seasons").equals(String.valueOf(seasonJSArr.length())))
           {
	           for (int i=0; i<seasonJSArr.length(); i++)
	           {
        		   // This branch has no fallback for a season whose Episode is a single object.
        		   // Such a season throws and sends the method into the second try.
        		   for (int j=0; j<seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").length(); j++)
	        	   {
        			   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").getJSONObject(j);
		        	   String Id=episode.getString("Id");
	                   String EpiTitle=episode.getString("Name");
	                   int Episode=Integer.parseInt(episode.getString("Num"));
	                   String Date=episode.getString("Date");
	                   // Only the exact string "yes" marks an episode as watched.
	                   Boolean View=episode.getString("Viewed").equals("yes");
	                   
	                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, (i+1), Date));
	        	   }
	           }
           }
           else
           {
	           // Starting at 1 leaves out entry 0 whenever the counts differ.
	           for (int i=1; i<seasonJSArr.length(); i++)
	           {
	        	   try
	        	   {
		        	   for (int j=0; j<seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").length(); j++)
		        	   {
		        		   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").getJSONObject(j);
			        	   String Id=episode.getString("Id");
		                   String EpiTitle=episode.getString("Name");
		                   int Episode=Integer.parseInt(episode.getString("Num"));
		                   String Date=episode.getString("Date");
		                   Boolean View=episode.getString("Viewed").equals("yes");
		
		                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, i, Date));
		        	   }
	        	   }
	        	   catch (Exception e)
	               {
	        		   // Handles a season with exactly one episode, where Episode is an object
	        		   // instead of an array.
	        		   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONObject("Episode");
                   	   String Id=episode.getString("Id");
	                   String EpiTitle=episode.getString("Name");
	                   int Episode=Integer.parseInt(episode.getString("Num"));
                   	   Boolean View=episode.getString("Viewed").equals("yes");
	                   String Date=episode.getString("Date");
	
	                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, i, Date));
	               }
	           }
           }
        }
		catch (Exception e) 
		{
			// Second try: repeats the same walk but stops before the last Season entry, so a
			// broken last entry no longer spoils the rest.
			arr = new ArrayList<Capitulo>();
			try 
	        {
	           JSONArray seasonJSArr = response.getJSONObject("Data").getJSONObject("Seasons").getJSONArray("Season");
	           if (response.getJSONObject("Data").getJSONObject("Info").getString("Seasons").equals(String.valueOf(seasonJSArr.length())))
	           {
		           // For example, 4 entries with Seasons "4" read entries 0 to 2 as seasons 1 to
		           // 3.
		           for (int i=0; i<seasonJSArr.length()-1; i++)
		           {
	        		   for (int j=0; j<seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").length(); j++)
		        	   {
	        			   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").getJSONObject(j);
			        	   String Id=episode.getString("Id");
		                   String EpiTitle=episode.getString("Name");
		                   int Episode=Integer.parseInt(episode.getString("Num"));
		                   String Date=episode.getString("Date");
		                   Boolean View=episode.getString("Viewed").equals("yes");
		                   
		                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, (i+1), Date));
		        	   }
		           }
	           }
	           else
	           {
		           for (int i=1; i<seasonJSArr.length()-1; i++)
		           {
		        	   try
		        	   {
			        	   for (int j=0; j<seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").length(); j++)
			        	   {
			        		   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONArray("Episode").getJSONObject(j);
				        	   String Id=episode.getString("Id");
			                   String EpiTitle=episode.getString("Name");
			                   int Episode=Integer.parseInt(episode.getString("Num"));
			                   String Date=episode.getString("Date");
			                   Boolean View=episode.getString("Viewed").equals("yes");
			
			                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, i, Date));
			        	   }
		        	   }
		        	   catch (Exception e1)
		               {
		        		   JSONObject episode = seasonJSArr.getJSONObject(i).getJSONObject("Episodes").getJSONObject("Episode");
	                   	   String Id=episode.getString("Id");
		                   String EpiTitle=episode.getString("Name");
		                   int Episode=Integer.parseInt(episode.getString("Num"));
	                   	   Boolean View=episode.getString("Viewed").equals("yes");
		                   String Date=episode.getString("Date");
		
		                   arr.add(new Capitulo(Id, EpiTitle, Episode, View, i, Date));
		               }
		           }
	           }
	        }
			catch (Exception e1)
			{
				arr = new ArrayList<Capitulo>();
				try
				{
					// Third try: Season is a single object, a title with one season, and every
					// episode gets season 1. If this also fails, the method returns null.
					JSONObject seasonJSArr = response.getJSONObject("Data").getJSONObject("Seasons").getJSONObject("Season");
					for (int i=0; i<seasonJSArr.getJSONObject("Episodes").getJSONArray("Episode").length(); i++)
		        	{
						JSONObject episode = seasonJSArr.getJSONObject("Episodes").getJSONArray("Episode").getJSONObject(i);
			        	String Id=episode.getString("Id");
		                String EpiTitle=episode.getString("Name");
		                int Episode=Integer.parseInt(episode.getString("Num"));
		                Boolean View=episode.getString("Viewed").equals("yes");
		                String Date=episode.getString("Date");
		
		                arr.add(new Capitulo(Id, EpiTitle, Episode, View, 1, Date));
		        	}
				}
				catch (Exception e2)
				{
					arr = null;
				}
			}

		}
        return arr;
	}
	
	/**
	 * Gathers Ficha entries from Data in a fixed order into one array and then builds them. The
	 * order is Series Following, Slope and Favorite; then Films Slope and Favorite; then
	 * Documentary Following, Slope and Favorite.
	 */
	public ArrayList<Ficha> obtTusFichasJSON(JSONObject response, int type)
	{
		ArrayList<Ficha> arr = new ArrayList<Ficha>();
		try 
        {
           JSONObject dataJS = response.getJSONObject("Data");
           JSONArray reciever = new JSONArray();
           // The counter only picks the category in turn: 0 for series, 1 for films and 2 for
           // documentaries.
           for (int i=0; i<3; i++)
           {
        	   if (i==0)
        	   {
        		   // Following and Slope each have their own catch, so either one may be missing.
        		   // A missing Favorite is caught by the outer catch, and the entries already
        		   // added are kept.
        		   try
        		   {
        			   try
        			   {
        				   Object json = dataJS.getJSONObject("Series").getJSONObject("Following").get("Ficha");
            			   // A single saved title comes as an object, several as an array. Both
            			   // are copied into reciever one by one.
            			   if (json instanceof JSONObject)
            			   {
            				   reciever.put((JSONObject) json);
            			   }
            			   else
            			   {
            				   // If Ficha is neither an object nor an array, this cast throws, and
            				   // that list is skipped.
            				   JSONArray jsonObjs = (JSONArray) json;
            				   for (int n = 0; n < jsonObjs.length(); n++) {
                				   reciever.put(jsonObjs.get(n));
            				   }
            			   }
        			   }catch(Exception e){}
        			   try
        			   {
        				   Object json = dataJS.getJSONObject("Series").getJSONObject("Slope").get("Ficha");
            			   if (json instanceof JSONObject)
            			   {
            				   reciever.put((JSONObject) json);
            			   }
            			   else
            			   {
            				   JSONArray jsonObjs = (JSONArray) json;
            				   for (int n = 0; n < jsonObjs.length(); n++) {
                				   reciever.put(jsonObjs.get(n));
            				   }
            			   }
        			   }catch(Exception e){}
        			   Object json = dataJS.getJSONObject("Series").getJSONObject("Favorite").get("Ficha");
        			   if (json instanceof JSONObject)
        			   {
        				   reciever.put((JSONObject) json);
        			   }
        			   else
        			   {
        				   JSONArray jsonObjs = (JSONArray) json;
        				   for (int n = 0; n < jsonObjs.length(); n++) {
            				   reciever.put(jsonObjs.get(n));
        				   }
        			   }
        		   }
        		   catch (Exception e){}
        	   }
        	   else if(i==1)
        	   {
        		   try
        		   {
        			   try
        			   {
        				   Object json = dataJS.getJSONObject("Films").getJSONObject("Slope").get("Ficha");
        				   if (json instanceof JSONObject)
            			   {
            				   reciever.put((JSONObject) json);
            			   }
            			   else
            			   {
            				   JSONArray jsonObjs = (JSONArray) json;
            				   for (int n = 0; n < jsonObjs.length(); n++) {
                				   reciever.put(jsonObjs.get(n));
            				   }
            			   }
        			   }catch(Exception e){}
        			   Object json = dataJS.getJSONObject("Films").getJSONObject("Favorite").get("Ficha");
        			   if (json instanceof JSONObject)
        			   {
        				   reciever.put((JSONObject) json);
        			   }
        			   else
        			   {
        				   JSONArray jsonObjs = (JSONArray) json;
        				   for (int n = 0; n < jsonObjs.length(); n++) {
            				   reciever.put(jsonObjs.get(n));
        				   }
        			   }
        		   }
        		   catch (Exception e){}
        	   }
        	   else
        	   {
        		   try
        		   {
        			   try
        			   {
        				   Object json = dataJS.getJSONObject("Documentary").getJSONObject("Following").get("Ficha");
        				   if (json instanceof JSONObject)
            			   {
            				   reciever.put((JSONObject) json);
            			   }
            			   else
            			   {
            				   JSONArray jsonObjs = (JSONArray) json;
            				   for (int n = 0; n < jsonObjs.length(); n++) {
                				   reciever.put(jsonObjs.get(n));
            				   }
            			   }
        			   }catch(Exception e){}
        			   try
        			   {
        				   Object json = dataJS.getJSONObject("Documentary").getJSONObject("Slope").get("Ficha");
        				   if (json instanceof JSONObject)
            			   {
            				   reciever.put((JSONObject) json);
            			   }
            			   else
            			   {
            				   JSONArray jsonObjs = (JSONArray) json;
            				   for (int n = 0; n < jsonObjs.length(); n++) {
                				   reciever.put(jsonObjs.get(n));
            				   }
            			   }
        			   }catch(Exception e){}
        			   Object json = dataJS.getJSONObject("Documentary").getJSONObject("Favorite").get("Ficha");
        			   if (json instanceof JSONObject)
        			   {
        				   reciever.put((JSONObject) json);
        			   }
        			   else
        			   {
        				   JSONArray jsonObjs = (JSONArray) json;
        				   for (int n = 0; n < jsonObjs.length(); n++) {
            				   reciever.put(jsonObjs.get(n));
        				   }
        			   }
        		   }
        		   catch (Exception e){}
        	   }
			}
           
           // Any entry whose Id is the text "null" makes the whole method return null. A missing
           // key is caught below and also gives null.
           for (int l=0; l<reciever.length(); l++)
           {
        	   String Id=reciever.getJSONObject(l).getString("Id");
        	   if(Id.equals("null"))
               	{
               		return null;
               	}
        	   String Title=reciever.getJSONObject(l).getString("Title");
        	   String Poster=reciever.getJSONObject(l).getString("Poster");
        	   String IsSerie=reciever.getJSONObject(l).getString("IsSerie");
        	   String Marked=reciever.getJSONObject(l).getString("Marked");
        	   String Type=reciever.getJSONObject(l).getString("Type");
        	   String Rating=reciever.getJSONObject(l).getString("Rating");
        	   // The seen flag is true when Marked is "view" or "following". Marked is also passed
        	   // on as it is.
        	   Ficha fichaJSON = new Ficha(Id,Title,Poster,Rating,IsSerie.equals("1"),Marked.equals("view")||Marked.equals("following"),Type,Marked);
               arr.add(fichaJSON);
           }
        }
		catch (Exception e)
		{
			arr = null;
		}
        return arr;
	}
	
	/**
	 * Reads the home listing under Data.Fichas. Returns null on any missing required key, and also
	 * when an entry's Id is "null".
	 */
	public ArrayList<Ficha> obtFichaHomeJSON(JSONObject response, int type)
	{
		ArrayList<Ficha> arr = new ArrayList<Ficha>();
		try 
        {
           	// One Ficha comes as an object, several as an array; both are read as a list.
           	Object json = response.getJSONObject("Data").getJSONObject("Fichas").get("Ficha");
           	// JSONArray.put returns the array itself, so a single object becomes a one-element
           	// list here.
           	JSONArray fichas = json instanceof JSONObject ? new JSONArray().put(json) : (JSONArray) json;
           	for (int i=0; i<fichas.length(); i++)
           	{
           		String Id=fichas.getJSONObject(i).getString("Id");
               	// One Id of "null" discards every entry built so far and returns null.
               	if(Id.equals("null"))
               	{
               		return null;
               	}

               	String Title=fichas.getJSONObject(i).getString("Title");
               	String Poster=fichas.getJSONObject(i).getString("Poster");
               	String IsSerie=fichas.getJSONObject(i).getString("IsSerie");
                   String Type="Película";
                   // Type may be missing here; it then stays "Película".
                   try{Type=fichas.getJSONObject(i).getString("Type");}catch (Exception e){}
               	String Marked=fichas.getJSONObject(i).getString("Marked");
               	String Rating=fichas.getJSONObject(i).getString("Rating");
               	
               	Ficha fichaJSON = new Ficha(Id,Title,Poster,Rating,IsSerie.equals("1"),Marked.equals("view")||Marked.equals("following"),Type,Marked);
               	arr.add(fichaJSON);
           	}
        }
     	catch (Exception e)
     	{
     		arr = null;
     	}
        return arr;
	}
	
	/**
	 * Parses a raw string holding an array of arrays. Outer index i gives season i+1, and inner
	 * index j gives the id j+1 as text. For example, [[a,b],[c]] gives ids "1" and "2" in season 1
	 * and id "1" in season 2.
	 */
	public ArrayList<Capitulo> obtCapitulosJSON(String response, int type)
	{
		ArrayList<Capitulo> arr = new ArrayList<Capitulo>();
	    JSONArray parsed;
	    int y;
	    try 
	    {
	        parsed = new JSONArray(response);

	        for (int i=0; i<parsed.length(); i++)
	        {
	        	y=i+1;
	            for (int j=0; j<parsed.getJSONArray(i).length(); j++)
	            {
	            	String id=""+(j+1);
	            	String titulo=parsed.getJSONArray(i).getJSONObject(j).getString("titulo");
	            	String slink=parsed.getJSONArray(i).getJSONObject(j).getString("streamlink");
	            	String dlink=parsed.getJSONArray(i).getJSONObject(j).getString("downloadlink");

	            	Capitulo capitulo = new Capitulo(id,titulo,slink,dlink,y);
	            	arr.add(capitulo);
	            }
	        }
	    }
	     catch (Exception e)
	    {
	         // On error it prints the stack trace and returns the episodes read so far, because
	         // arr is not reset.
	         e.printStackTrace();
	    }
	    return arr;
	}
	
	/**
	 * Reads playback links from Data.Online.Item as an array. When that fails, it reads Item as a
	 * single object. It never returns null: if both reads fail, it returns an empty list, which
	 * drops items already read from the array.
	 */
	public ArrayList<Enlace> obtEnlacesJSON(JSONObject files, int type)
	{
		ArrayList<Enlace> arr = new ArrayList<Enlace>();
        try 
        {
        	JSONArray FilesArray=files.getJSONObject("Data").getJSONObject("Online").getJSONArray("Item");
        
	    	for (int i=0; i<FilesArray.length(); i++)
	    	{
	    		String Host=FilesArray.getJSONObject(i).getString("Host");
	    		String Lang=FilesArray.getJSONObject(i).getString("Lang");
	    		String Subtitles=FilesArray.getJSONObject(i).getString("Subtitles");
	    		String Rating=FilesArray.getJSONObject(i).getString("Rating");
	    		String Likes=FilesArray.getJSONObject(i).getString("Likes");
	    		String Dislikes=FilesArray.getJSONObject(i).getString("Dislikes");
	    		String Url=FilesArray.getJSONObject(i).getString("Url");
	    		String QualityA=FilesArray.getJSONObject(i).getString("QualityA");
	    		String AddedName=FilesArray.getJSONObject(i).getString("added_name");
	    		String Quality=FilesArray.getJSONObject(i).getString("Quality");
	    		
	    		// Rating, Likes and Dislikes must parse as ints. A bad value in any item makes the
	    		// array read fail as a whole.
	    		Enlace enlaceJSON = new Enlace(Host,Lang,Subtitles,Url,Integer.parseInt(Rating),Integer.parseInt(Likes),Integer.parseInt(Dislikes),AddedName,Quality,QualityA);
	    		arr.add(enlaceJSON);
	        }
        }
        catch (Exception e)
        {
        	try
        	{
	        	// Here Item is a single object, for a title with exactly one link.
	        	JSONObject FilesArray=files.getJSONObject("Data").getJSONObject("Online").getJSONObject("Item");
	        	String Host=FilesArray.getString("Host");
	    		String Lang=FilesArray.getString("Lang");
	    		String Subtitles=FilesArray.getString("Subtitles");
	    		String Rating=FilesArray.getString("Rating");
	    		String Likes=FilesArray.getString("Likes");
	    		String Dislikes=FilesArray.getString("Dislikes");
	    		String Url=FilesArray.getString("Url");
	    		String QualityA=FilesArray.getString("QualityA");
	    		String AddedName=FilesArray.getString("added_name");
	    		String Quality=FilesArray.getString("Quality");
	    		
	    		Enlace enlaceJSON = new Enlace(Host,Lang,Subtitles,Url,Integer.parseInt(Rating),Integer.parseInt(Likes),Integer.parseInt(Dislikes),AddedName,Quality,QualityA);
	    		arr.add(enlaceJSON);
        	}
        	catch (Exception e1)
        	{
		        arr = new ArrayList<Enlace>();
        	}
        }
        return arr;
	}
	
	/**
	 * Returns the "link" field of the first element of a raw JSON array string. It returns null on
	 * a parse error, an empty array, a missing key, or the text "null".
	 */
	public String obtLinksJSON(String response, int type)
	{
		String link;
		boolean nulo=false;
		try 
        {
           	JSONArray json=new JSONArray(response);
           	link=json.getJSONObject(0).getString("link");
           	nulo=link.equals("null");
        }
        catch (Exception e)
        {
        	return null;
        }
        return (!nulo&&link!=null)?link:null;
	}
	
	/**
	 * Reads Data.UserInfo into a one-element list. On failure it still returns one element: a
	 * placeholder user with empty strings and a null Sid.
	 */
	public ArrayList<User> obtDatosJSON(JSONObject response, int type)
	{
		ArrayList<User> arr = new ArrayList<User>();
        try
        {
           JSONObject dataJS = response.getJSONObject("Data");

           String Id=dataJS.getJSONObject("UserInfo").getString("Id");
           String Name=dataJS.getJSONObject("UserInfo").getString("Name");
           String Sid=dataJS.getJSONObject("UserInfo").getString("Sid");
           String Avatar=dataJS.getJSONObject("UserInfo").getString("Avatar");
           
           User userInfo = new User(Name,Id,Sid,Avatar);
           // On an empty list, add(0, x) works the same as add(x).
           arr.add(0, userInfo);
        }
        catch (Exception e)
        {
        	try
	        {
	        	arr = new ArrayList<User>();
	        	User userInfo = new User("","",null,"");
		        arr.add(0, userInfo);
	        } 
	        catch (Exception e2)
	        {
	        	arr = null;
	        }
        }
        return arr;
	}
	
	/**
	 * Reads one news item from Data.Noticia. An empty UserName or the text "[]" becomes "Anonimo".
	 * The stored item is a second Noticia built from the first one's getters. Any missing key
	 * returns null.
	 */
	public ArrayList<Noticia> obtDatosJSONNew(JSONObject response, int type)
	{
		ArrayList<Noticia> arr = new ArrayList<Noticia>();
        try
        {
        	JSONObject noticia=response.getJSONObject("Data").getJSONObject("Noticia");
        	String cover=noticia.getString("Cover");
        	String text=noticia.getString("Text");
        	String title=noticia.getString("Title");
        	String date=noticia.getString("Date");
        	String id=noticia.getString("UserName");
        	String fuente=noticia.getString("Fuente");
        	if (id.equals("")||id.equals("[]"))
        		id="Anonimo";
        	Noticia noticiaJS = new Noticia(title,text,cover,date,id,fuente,1);
        	arr.add(new Noticia(
        							noticiaJS.getTitulo(), 
    								noticiaJS.getResumen(),
    								noticiaJS.getImagen(),
    	                            noticiaJS.getFecha(),
    	                            noticiaJS.getAutor(),
    	                            noticiaJS.getLink(),
    	                            noticiaJS.getType()
            						));
        }
        catch (Exception e){arr = null;}
        return arr;
	}
	/**
	 * Reads Data.Noticias.Noticia as an array, with the same author rule as the single item, but
	 * passes Id where the single version passes Fuente. On failure it prints the trace and returns
	 * the items read so far. If Noticia is a single object, the array read fails, and the list
	 * stays empty.
	 */
	public ArrayList<Noticia> obtDatosJSONNews(JSONObject response, int type)
	{
		ArrayList<Noticia> arr = new ArrayList<Noticia>();
        try
        {
        	JSONArray noticias=response.getJSONObject("Data").getJSONObject("Noticias").getJSONArray("Noticia");
        	for (int i=0; i<noticias.length(); i++)
        	{
        		String cover=noticias.getJSONObject(i).getString("Cover");
            	String text=noticias.getJSONObject(i).getString("Text");
            	String title=noticias.getJSONObject(i).getString("Title");
            	String date=noticias.getJSONObject(i).getString("Date");
            	String name=noticias.getJSONObject(i).getString("UserName");
            	String id=noticias.getJSONObject(i).getString("Id");
            	if (name.equals("")||name.equals("[]"))
            		name="Anonimo";
            	Noticia noticiaJS = new Noticia(title,text,cover,date,name,id,1);
            	arr.add(new Noticia(
            							noticiaJS.getTitulo(), 
        								noticiaJS.getResumen(),
        								noticiaJS.getImagen(),
        	                            noticiaJS.getFecha(),
        	                            noticiaJS.getAutor(),
        	                            noticiaJS.getLink(),
        	                            noticiaJS.getType()
                						));
        	}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        return arr;
	}
}
