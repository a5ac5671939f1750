/*
 * Read and write access to a model's server update date.
 */
package com.obrera.library.model;

import java.util.Date;

public interface SynchronizedModelWithUpdateDate {
    Date getDateUpdated();
    void setDateUpdated(Date date);
}
