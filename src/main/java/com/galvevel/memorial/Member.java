/*
 * Holds one member's name, Hebrew date, gender, mother's name, optional death year and memorial
 * suffix behind plain getters and setters. The suffix starts at a built-in default, and both its
 * setter and getter swap null for that same default, so getMemorialSuffix never returns null.
 */
package com.galvevel.memorial;

/**
 * Model class for a member entry.
 */
public class Member {
    private String name;
    private String hebrewDate;
    private String gender;
    private String motherName; // Mother's name
    /**
     * Integer rather than int, so an unknown year stays null; only the five-argument constructor
     * or setDeathYear set it.
     */
    private Integer deathYear; // Year of death
    /**
     * Starting at the default means members built by any constructor already carry a suffix.
     */
    private String memorialSuffix = "\u05d6\u05f4\u05dc"; // Per-member override

    public Member() {
    }

    /**
     * Constructor for members with mother's name
     */
    public Member(String name, String hebrewDate, String gender, String motherName) {
        // This constructor leaves deathYear null.
        this.name = name;
        this.hebrewDate = hebrewDate;
        this.gender = gender;
        this.motherName = motherName;
    }
    
    /**
     * Constructor for members with year of death
     */
    public Member(String name, String hebrewDate, String gender, String motherName, Integer deathYear) {
        this.name = name;
        this.hebrewDate = hebrewDate;
        this.gender = gender;
        this.motherName = motherName;
        this.deathYear = deathYear;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHebrewDate() {
        return hebrewDate;
    }

    public void setHebrewDate(String hebrewDate) {
        this.hebrewDate = hebrewDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }
    
    public Integer getDeathYear() {
        return deathYear;
    }
    
    public void setDeathYear(Integer deathYear) {
        this.deathYear = deathYear;
    }

    /** Memorial suffix; falls back to \u05d6\u05f4\u05dc when unset. */
    public String getMemorialSuffix() {
        // Second guard only; the field's start value and the setter already keep it non-null.
        return memorialSuffix != null ? memorialSuffix : "\u05d6\u05f4\u05dc";
    }

    public void setMemorialSuffix(String memorialSuffix) {
        // Passing null resets to the default instead of clearing the suffix.
        this.memorialSuffix = memorialSuffix != null ? memorialSuffix : "\u05d6\u05f4\u05dc";
    }
}
