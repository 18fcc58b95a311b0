/*
 * Pairs each language the app supports with a java.util.Locale and with a
 * QfvCommConstants.TextDefinitionLanguage value, and resolves a language code to one of those
 * pairs. getCurrentLanguage reads the language of the JVM default locale and passes it to
 * localeToAvailableLanguage. localeToAvailableLanguage compares that code with each constant's
 * toString, which is its locale's string form. A code that matches no constant yields
 * NOT_AVAILABLE, whose conversion gives TextDefinitionLanguage.DEFAULT. Adding a language needs a
 * new constant with its locale and conversion, plus a matching branch in
 * localeToAvailableLanguage.
 */
package eu.lanmetix.dta.utils;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.util.Locale;

/**
 * Utils class for the languages of the app
 */

public class LanguageUtils {

    /**
     * The languages available in the DTA
     */
    public enum AvailableLanguages{
        /**
         * Languages without a Locale constant are built from their bare ISO code, so toString
         * gives just that code, here "es", which is the text localeToAvailableLanguage matches
         * against.
         */
        SPANISH(new Locale("es")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.SPANISH;
            }
        },
        ENGLISH(Locale.ENGLISH){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.ENGLISH;
            }
        },
        ITALIAN(Locale.ITALIAN){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.ITALIAN;
            }
        },
        DUTCH(new Locale("nl")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.DUTCH;
            }
        },
        FRENCH(Locale.FRENCH){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.FRENCH;
            }
        },
        GERMAN(Locale.GERMAN){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.GERMAN;
            }
        },
        PORTUGUESE(new Locale("pt")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.PORTUGUESE;
            }
        },
        POLISH(new Locale("pl")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.POLISH;
            }
        },
        HUNGARIAN(new Locale("hu")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.HUNGARIAN;
            }
        },
        ROMANIAN(new Locale("ro")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.ROMANIAN;
            }
        },
        CZECH(new Locale("cs")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.CZECH;
            }
        },
        RUSSIAN(new Locale("ru")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.RUSSIAN;
            }
        },
        TURKISH(new Locale("tr")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.TURKISH;
            }
        },
        SLOVENIAN(new Locale("sl")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.SLOVENIAN;
            }
        },
        /**
         * Built on the "sr" code, so a language code of "sr" resolves to this constant, while "hr"
         * resolves to CROATIAN below.
         */
        SERBO_CROATIAN(new Locale("sr")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.SERBO_CROATIAN;
            }
        },
        SLOVAK(new Locale("sk")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.SLOVAK;
            }
        },
        BULGARIAN(new Locale("bg")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.BULGARIAN;
            }
        },
        CROATIAN(new Locale("hr")){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.CROATIAN;
            }
        },
        /**
         * Fallback for unmatched codes: localeToAvailableLanguage has no branch comparing against
         * this constant and only returns it after every other branch fails.
         */
        NOT_AVAILABLE(Locale.ROOT){
            @Override
            public QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage() {
                return QfvCommConstants.TextDefinitionLanguage.DEFAULT;
            }
        };

        /**
         * The locale given to each constant; both getLocale and toString read it.
         */
        private final Locale locale;

        AvailableLanguages(Locale locale){
            this.locale = locale;
        }

        public Locale getLocale(){
            return locale;
        }

        /**
         * Each constant overrides this with its own body, so the TextDefinitionLanguage mapping
         * sits beside the locale of the same constant.
         */
        public abstract QfvCommConstants.TextDefinitionLanguage toTextDefinitionLanguage();

        /**
         * Returns the locale's string form, not the constant name, so ENGLISH prints as "en";
         * localeToAvailableLanguage depends on this to compare codes.
         */
        @Override
        public String toString() {
            return locale.toString();
        }
    }

    /**
     * Gets the current language of the app
     * @return the current language of the app
     */
    public static AvailableLanguages getCurrentLanguage(){
        // getLanguage gives only the lower-case language part of the default locale, for example
        // "pt" for a Portuguese-Brazil default, so the region never affects the match.
        String language = Locale.getDefault().getLanguage();
        return localeToAvailableLanguage(language);
    }

    /**
     * Matches the code case-insensitively against each constant's toString in a fixed if-else
     * chain and returns the first hit. It expects a bare language code: "DE" gives GERMAN, but
     * "pt_BR" equals no constant's string and gives NOT_AVAILABLE. A null argument throws
     * NullPointerException at the first equalsIgnoreCase call, because that call is made on the
     * argument. Every constant except NOT_AVAILABLE has a branch. The branch order differs from
     * the enum order, but all codes are distinct, so the order does not change the result.
     */
    public static AvailableLanguages localeToAvailableLanguage(String language){
        if(language.equalsIgnoreCase(AvailableLanguages.SPANISH.toString())){
            return AvailableLanguages.SPANISH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.DUTCH.toString())){
            return AvailableLanguages.DUTCH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.ENGLISH.toString())){
            return AvailableLanguages.ENGLISH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.FRENCH.toString())){
            return AvailableLanguages.FRENCH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.GERMAN.toString())){
            return AvailableLanguages.GERMAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.POLISH.toString())){
            return AvailableLanguages.POLISH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.PORTUGUESE.toString())){
            return AvailableLanguages.PORTUGUESE;
        } else if(language.equalsIgnoreCase(AvailableLanguages.ITALIAN.toString())){
            return AvailableLanguages.ITALIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.HUNGARIAN.toString())){
            return AvailableLanguages.HUNGARIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.ROMANIAN.toString())){
            return AvailableLanguages.ROMANIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.CZECH.toString())){
            return AvailableLanguages.CZECH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.RUSSIAN.toString())){
            return AvailableLanguages.RUSSIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.TURKISH.toString())){
            return AvailableLanguages.TURKISH;
        } else if(language.equalsIgnoreCase(AvailableLanguages.SLOVENIAN.toString())){
            return AvailableLanguages.SLOVENIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.SERBO_CROATIAN.toString())){
            return AvailableLanguages.SERBO_CROATIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.SLOVAK.toString())){
            return AvailableLanguages.SLOVAK;
        } else if(language.equalsIgnoreCase(AvailableLanguages.BULGARIAN.toString())){
            return AvailableLanguages.BULGARIAN;
        } else if(language.equalsIgnoreCase(AvailableLanguages.CROATIAN.toString())){
            return AvailableLanguages.CROATIAN;
        }

        // Reached for any code outside the list, for example "ja".
        return AvailableLanguages.NOT_AVAILABLE;
    }
}
