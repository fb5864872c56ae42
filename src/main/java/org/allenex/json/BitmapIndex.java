/*
 * A plain bean for binding one bitmap index to JSON: every field is a string or a map of strings,
 * reached only through getters and setters, so a JSON mapper can fill it. Nothing is checked here,
 * a field absent from the JSON stays null, and the map is stored as given, not copied.
 */
package org.allenex.json;

import java.util.List;
import java.util.Map;

/**
 * JSON form of one BitmapIndexDescriptor: column name type, family, qualifier, extractor class and
 * the special extractors (extractor class to the qualifiers it handles).
 */
public class BitmapIndex {
  private String nameType;
  private String family;
  private String column;
  private String termExtractor;
  private Map<String, List<String>> specialExtractors;

  public String getNameType() {
    return nameType;
  }

  public void setNameType(String nameType) {
    this.nameType = nameType;
  }

  public String getFamily() {
    return family;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public String getColumn() {
    return column;
  }

  public void setColumn(String column) {
    this.column = column;
  }

  public String getTermExtractor() {
    return termExtractor;
  }

  public void setTermExtractor(String termExtractor) {
    this.termExtractor = termExtractor;
  }

  public Map<String, List<String>> getSpecialExtractors() {
    return specialExtractors;
  }

  public void setSpecialExtractors(Map<String, List<String>> specialExtractors) {
    this.specialExtractors = specialExtractors;
  }
}
