/*
 * Note is a plain serializable record of one note: user id, database id, title, creation and
 * deletion dates, an active flag kept as a string, and the content. Being Serializable lets
 * NotesAdapter put a Note into a Bundle under the key "note", and lets NoteActivity read it back
 * with getSerializableExtra. The fields are public, so the accessors are optional. timeDeleted has
 * a getter but no setter and is set only through the constructor.
 */
package notetable.hopto.org.notetable;

import java.io.Serializable;
import java.util.Date;

/**
 * Esta clase se utilizara para crear y almacenar objetos de tipo nota y poder transportarlos
 * entre Bundles.
 */

public class Note implements Serializable {



    public long id_user;
    public long id_db;
    public String tittle;
    public Date timeCreated;
    public Date timeDeleted;
    /**
     * Readers treat a note as active when this string contains "1", so both "1" and "10" count as
     * active.
     */
    public String active;
    public String content;


    public Date getTimeDeleted() {
        return timeDeleted;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }


    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public long getId_db() {
        return id_db;
    }

    public void setId_db(long id_db) {
        this.id_db = id_db;
    }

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

    /**
     * The parameter order differs from the field order: title comes before the two dates, and
     * content comes before active, with id_db last.
     */
    public Note(long id_user, String tittle, Date timeCreated, Date timeDeleted, String content, String active, long id_db) {
        this.id_user = id_user;
        this.timeDeleted = timeDeleted;
        this.tittle = tittle;
        this.timeCreated = timeCreated;
        this.content = content;
        this.active = active;
        this.id_db = id_db;
    }
}
