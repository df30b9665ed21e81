package org.torneren.panini;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Element 
	{
	//This method can be overriden by the sub class. 
	//It uses reflection to see if there are fields starting with _, which are lists. In that case, it 
	//calls match for all elements of that list.
    public void match(ArrayList<String> path, String value, ArrayList<String> matches)
		{
		Class c;
		Field fields[];
		try
			{
			c = getClass();
			// Only fields declared on the runtime class are visited, not inherited ones.
			fields = c.getDeclaredFields();
			for (Field f : fields)
				{
				if (f.getName().charAt(0)=='_')
					{
					ArrayList<Object> objects=(ArrayList<Object>)f.get(this);
					int index=0;
					for (Object object: objects)
						{
						Class entryClass = object.getClass();
						Class[] paramTypes = new Class[3];
						paramTypes[0] = ArrayList.class;
						paramTypes[1] = String.class;
						paramTypes[2] = ArrayList.class;
						Class clazz = entryClass.getSuperclass();
						Method method = clazz.getMethod("match", paramTypes);
						// Path entries drop the first letter of the class name, so the second
						// A_rUpa becomes "_rUpa[1]". The entry is popped after recursing so
						// siblings see the parent path.
						path.add(String.format("%s[%d]", entryClass.getSimpleName().substring(1), index++));
						method.invoke(object,  path, value, matches);
						path.remove(path.size()-1);
						}
					}
				else
					{
					String content = (String)f.get(this);
					if (content!=null)
						{
						if (c.getSimpleName().equals("A_pUrva") && f.getName().equals("content"))
							{
							content = RulePawan.removeAccents(content);
							}
						// A hit is the dotted path plus the field name, e.g. "_pUrva[0].content".
						// A top-level field with an empty path gives ".content".
						if (value.equals(content)) matches.add(String.format("%s.%s", formatPath(path), f.getName()));
						}
					}
				}
			}
		catch (Exception e)
			{
			// Any reflection failure ends the scan; matches found so far stay in the list.
			System.out.format("Expression.match: %s\n", e.toString());
			}
		}
		
	//Format the path ArrayList as a dotted list.
	private String formatPath(ArrayList<String> path)
		{
		StringBuilder sb = new StringBuilder();
		String delim="";
		for (String node: path)
			{
			sb.append(String.format("%s%s", delim, node));
			delim=".";
			}
		return sb.toString();
		}
		
	//Uses reflection to see match each field. If field names ar equal, then it checks that the field values are equal,
	//returning true only if both these conditions match. The recursion part is in case there is a deeper nesting.
	public boolean equals(Object e2)
		{
		Class c1;
		Field fields[];
		boolean same = true;
		try
			{
			c1 = getClass();
			Class c2 = e2.getClass();
			fields = c1.getDeclaredFields();
			for (Field f1 : fields)
				{
				if (f1.getName().charAt(0)=='_')
					{
					// Each entry is compared with the entry at the same place in e2's list of the
					// same name, by this method.
					ArrayList<Object> objects=(ArrayList<Object>)f1.get(this);
					same = objects.equals(c2.getDeclaredField(f1.getName()).get(e2));
					}
				else
					{
					// Only fields that are non-null here are compared, so nulls in this object act
					// as wildcards.
					String v1 = (String)f1.get(this);
					if (v1!=null)
						{
						String n1 = f1.getName();
						Field f2 = c2.getDeclaredField(n1);
						String v2 = (String)f2.get(e2);
						same = (v2!=null && v2.equals(v1));
						}
					}
				if (!same) break;
				}
			}
		catch (Exception e)
			{
			System.out.format("Element.equal: %s\n", e.toString());
			same = false;
			}
		return same;
		}
	
	}
