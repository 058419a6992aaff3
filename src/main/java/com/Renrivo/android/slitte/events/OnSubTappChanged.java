package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.SubTapp;

import java.util.ArrayList;

/**
 * Event nach einem Update der SubTapps, um neu zu ermitteln, welche SubTapps zu welchem Tapp gehören.
 */
public class OnSubTappChanged {

 private ArrayList<SubTapp> m_tapps;
 
 public OnSubTappChanged(ArrayList<SubTapp> tapps){
	 m_tapps = tapps;
 }
 
 /**
  * Returns null, not an empty list, when there is no list or nothing matches appId. Matches keep
  * list order.
  */
 public ArrayList<SubTapp> getSubTapp(int appId){
	 ArrayList<SubTapp> tapps = null;
	 if(m_tapps != null){
		 for(int i = 0; i<m_tapps.size();i++){
			 if(m_tapps.get(i).isMySubTapp(appId)){
				 if(tapps == null){
					 tapps = new ArrayList<SubTapp>();
				 }
				 tapps.add(m_tapps.get(i));
			 }
				 
		 }
	 }
	 return tapps;
	 
 }
 
 /**
  * Returns the same list the constructor received.
  */
 public ArrayList<SubTapp> getSubTapps(){
	 return m_tapps;
	 
 }
}
