/*
 * Serializable value object for one event, passed whole in a Bundle under the "event" key into
 * EventActivity and from there to its details tab. The constructor fills every field. The getters
 * and setters cover only some fields, and all fields are also public.
 */
package notetable.hopto.org.notetable;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable{
    public long id_user;
    public String tittle;
    public String description;
    public Date timeStart;
    public Date timeCreated;
    public Date ends_at;
    public String place;
    public String send_email;
    public long id_db;

    public long getId_user() {
        return id_user;
    }

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public String getTittle() {
        return tittle;
    }

    public void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public Date getTimeStart() {
        return timeStart;
    }


    public Date getEnds_at() {
        return ends_at;
    }

    public void setEnds_at(Date ends_at) {
        this.ends_at = ends_at;
    }

    public String getPlace() {
        return place;
    }


    public String getSend_email() {
        return send_email;
    }

    public void setSend_email(String send_email) {
        this.send_email = send_email;
    }
    public long getId_db() {
        return id_db;
    }

    public void setId_db(long id_db) {
        this.id_db = id_db;
    }

    /**
     * Argument order differs from field order: id_db comes second and timeCreated comes before
     * timeStart. timeCreated has no getter here and is reached only through the public field.
     */
    public Event(final long id_user, final long id_db, final String tittle, final String description, final Date timeCreated, final Date timeStart,
                 final Date ends_at, final String place, final String send_email) {
        this.id_db=id_db;
        this.id_user=id_user;
        this.tittle=tittle;
        this.description=description;
        this.timeCreated=timeCreated;
        this.timeStart=timeStart;
        this.ends_at=ends_at;
        this.place=place;
        this.send_email=send_email;

    }


}
