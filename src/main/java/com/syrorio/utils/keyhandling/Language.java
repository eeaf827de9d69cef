/*
 * Holds a language's display name, location, id and tag; KeyboardLayout builds descriptions from
 * name and location.
 */
package com.syrorio.utils.keyhandling;

public class Language
{
    public String languageName;
    public String location;
    public String id;
    public String tag;
    public Language(String name, String location, String id, String tag)
    {
        languageName=name;
        this.location=location;
        this.id=id;
        this.tag=tag;
    }
}
