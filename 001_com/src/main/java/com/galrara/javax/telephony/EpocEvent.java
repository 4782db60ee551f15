/*
 * Holds the source, event id, cause and optional meta event of a telephony event, and subclasses
 * read these through the protected fields.
 */
package com.galrara.javax.telephony;

public class EpocEvent implements javax.telephony.Event
   {
   protected Object iSource;
   protected  javax.telephony.MetaEvent iMetaEvent;
   protected int iCause;
   protected int iEventId;
   
   public EpocEvent(Object aSource,int aEventId, int aCause,javax.telephony.MetaEvent aMetaEvent)
       {
       iSource=aSource;
       iEventId=aEventId;
       iCause=aCause;
       iMetaEvent=aMetaEvent;
       }
   
   /**
    * Leaves the meta event null, so getMetaEvent returns null for events built this way.
    */
   public EpocEvent(Object aSource,int aEventId, int aCause)
       {
       iSource=aSource;
       iEventId=aEventId;
       iCause=aCause;
       }
   
   public javax.telephony.MetaEvent getMetaEvent ()
       {
       return iMetaEvent;
       }
   
   public int getCause ()
       {
       return iCause;
       }
   
   public int getID ()
   {
       return iEventId;
   }
   
   public Object getSource ()
   {
       return iSource;
   }
   
   }
