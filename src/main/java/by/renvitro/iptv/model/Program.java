/*
 * One programme guide entry with a title and start and end times; the activity compares these
 * times with the current time to find the programme on air.
 */
package by.renvitro.iptv.model;

import java.util.Date;

public class Program {

    private String title;
    private Date start;
    private Date end;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getStart() {
        return start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * The copy has its own fields but shares the same Date objects, so changing a Date through one
     * entry also changes the other.
     */
    public Program copy() {
        Program program = new Program();
        program.setTitle(title);
        program.setStart(start);
        program.setEnd(end);
        return program;
    }
}
