/*
 * Holds two ordered tables, age groups and occupations, each an integer ID paired with a
 * description, and converts between list positions, IDs and descriptions. Every lookup is a linear
 * scan that returns the first match, so a duplicate ID always resolves to its earliest entry.
 * addBlankItem inserts an ID 0 entry with an empty description at the front of both lists, which
 * shifts every existing position up by one. Any position taken before that call points one entry
 * too early afterwards.
 */
package com.obvavio.cclib;

import java.util.ArrayList;
import java.util.List;

public class UserDemographicsMaster {

    /**
     * Public and mutable, so callers can change the lists directly; positions returned below are
     * only valid for the list contents at the time of the call.
     */
    public List<AgeGroup> ageGroups;
    public List<Occupation> occupations;

    public UserDemographicsMaster()
    {
        ageGroups = new ArrayList<>();
        occupations = new ArrayList<>();
    }

    public void addAgeGroup(int grpID, String ageGrp)
    {
        AgeGroup ageGroup = new AgeGroup(grpID, ageGrp);
        ageGroups.add(ageGroup);
    }

    public void addOccupation(int occID, String occup)
    {
        Occupation occupation = new Occupation(occID, occup);
        occupations.add(occupation);
    }

    /**
     * Throws IndexOutOfBoundsException from ArrayList.get when pos is outside 0 to size minus one.
     */
    public int getAgeGroupID(int pos)
    {
        return ageGroups.get(pos).getGroupID();
    }

    //returns the list size when the ID is not found
    public int getAgeGroupPosition(int ageGroupID)
    {
        // Example: with IDs [3, 7, 9], ID 7 gives 1 and ID 5 gives 3, which equals the size and is
        // not a valid index, so passing it to getAgeGroupID throws.
        int pos = 0;
        for(AgeGroup ageGroup : ageGroups)
        {
            if(ageGroup.getGroupID() == ageGroupID)
                return pos;
            pos++;
        }

        return pos;
    }

    /**
     * Returns null when no entry matches; after addBlankItem, ID 0 returns the empty string of the
     * blank entry.
     */
    public String getAgeGroupDesc(int ageGroupID)
    {
        for(AgeGroup ageGroup : ageGroups)
        {
            if(ageGroup.getGroupID() == ageGroupID)
                return ageGroup.getAgeGroup();
        }

        return null;
    }

    public int getOccupationID(int pos)
    {
        return occupations.get(pos).getOccupationID();
    }

    //returns the list size when the ID is not found
    public int getOccupationPosition(int occID)
    {
        int pos = 0;
        for(Occupation occupation : occupations)
        {
            if(occupation.getOccupationID() == occID)
                return pos;
            pos++;
        }

        return pos;
    }

    public String getOccupationDesc(int occID)
    {
        for(Occupation occupation : occupations)
        {
            if(occupation.getOccupationID() == occID)
                return occupation.getOccupation();
        }

        return null;
    }

    /**
     * Each item is a two-element array of the ID as a decimal string and the description, for
     * example {"3", description}, in list order.
     */
    public List<String []> getAgeGroupList()
    {
        List<String []> ageGroupItems = new ArrayList<>();
        for(AgeGroup ageGroup : ageGroups)
        {
            String [] item = {String.valueOf(ageGroup.getGroupID()), ageGroup.getAgeGroup()};
            ageGroupItems.add(item);
        }
        return ageGroupItems;
    }

    public List<String> getAgeGroupNames()
    {
        List<String> names = new ArrayList<>();
        for(AgeGroup ageGroup : ageGroups)
        {
            names.add(ageGroup.getAgeGroup());
        }
        return names;
    }

    public List<String []> getOccupationList()
    {
        List<String []> occupItems = new ArrayList<>();
        for(Occupation occupation : occupations)
        {
            String [] item = {String.valueOf(occupation.getOccupationID()), occupation.getOccupation()};
            occupItems.add(item);
        }
        return occupItems;
    }

    public List<String> getOccupationNames()
    {
        List<String> names = new ArrayList<>();
        for(Occupation occupation : occupations)
        {
            names.add(occupation.getOccupation());
        }
        return names;
    }

    /**
     * Calling this twice adds two blank entries. Because the blank sits at index 0, lookups for ID
     * 0 find it before any real entry with ID 0.
     */
    public void addBlankItem()
    {
        AgeGroup ageGroup = new AgeGroup(0, "");
        ageGroups.add(0, ageGroup);

        Occupation occupation = new Occupation(0, "");
        occupations.add(0, occupation);
    }

    /**
     * Non-static inner class holding one ID and description pair; changing an ID through its
     * setter after insertion changes what the lookups above match.
     */
    private class AgeGroup
    {
        int groupID;
        String ageGroup;

        public AgeGroup(int groupID, String ageGroup) {
            this.groupID = groupID;
            this.ageGroup = ageGroup;
        }

        public int getGroupID() {
            return groupID;
        }

        public void setGroupID(int groupID) {
            this.groupID = groupID;
        }

        public String getAgeGroup() {
            return ageGroup;
        }

        public void setAgeGroup(String ageGroup) {
            this.ageGroup = ageGroup;
        }
    }

    private class Occupation
    {
        int occID;
        String occupation;

        public Occupation(int occID, String occupation) {
            this.occID = occID;
            this.occupation = occupation;
        }

        public int getOccupationID() {
            return occID;
        }

        public void setOccupationID(int occupationID) {
            this.occID = occupationID;
        }

        public String getOccupation() {
            return occupation;
        }

        public void setOccupation(String occupation) {
            this.occupation = occupation;
        }
    }
}
