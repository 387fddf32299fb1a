/*
 * Immutable pair of a language's display name and short name, set once in the constructor and read
 * only through getters.
 */
package deep.super_.guardian.model.pojo;

public class LanguageItem {

    private String languageName;

    private String shortName;

    public LanguageItem(String languageName,String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
