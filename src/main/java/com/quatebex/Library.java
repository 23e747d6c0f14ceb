package com.quatebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import weka.classifiers.Evaluation;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;
import weka.experiment.InstanceQuery;

/**
 * The Class Library represents a training library built from a set of  support 
 * vectors which is a set of instances
 * 
 * @see #getHandshapeDistribution(Handshape)
 * @see #interpretHandshape(Handshape)
 * @see #interpretHandshapes(List)
 */
public class Library {
	
	private String name = null;
	private Instances train = null;
	private Instances test = null;
	private SMO SMOClassifier = null;
	private Evaluation eval = null;
	private InstanceQuery instanceQuery;
	
	protected static boolean updated = true;
	
	protected static boolean modelRebuilt = false;
	
	protected double progress = 0;
	
    /**
     * Instantiates a new library.
     *
     * @param libName The name of the library
     */
    protected Library(String libName) {
        this.name = libName;
	}
    
    /**
     * Creates a new library from a {@link File}
     * 
     * @param f the file to load a library from
     * 
     * @param loadModel If <code>true</code> the model will be loaded with the dataset
     * 
     * @return The library loaded
     * 
     * @throws LibraryException 
     * 			If the file is not a valid library file
     */
    public static Library loadLibrary(File f, boolean loadModel) throws LibraryException {
    	String libName = null;
    	if(f.getName().contains("."))
    		libName = f.getName().substring(0, f.getName().indexOf("."));
    	else
    		libName = f.getName();
    	try (InputStream in = new FileInputStream(f)) {
			return loadLibrary(libName, in, loadModel);
		} catch (FileNotFoundException e) {
			throw new LibraryException("The system cannot find the file "+f.getAbsolutePath());
		} catch (IOException e) {
			throw new LibraryException("Error closing the file "+f.getAbsolutePath(), e);
		}
    }
    
    /**
     * Creates a new library from a {@link InputStream}
     * 
     * @param in the libarary InputStream
     * 
     * @param loadModel If <code>true</code> the model will be loaded with the dataset
     * 
     * @return The library loaded
     * 
     * @throws LibraryException 
     * 			If the library is not convertible to a valid library
     */
    public static Library loadLibrary(InputStream in, boolean loadModel) throws LibraryException {
    	return loadLibrary(null, in, loadModel);
    }
    
    /**
     * Load library.
     *
     * @param libraryName the library name
     * @param in the in
     * @param loadModel the load model
     * @return the library
     * @throws LibraryException the library exception
     */
    private static Library loadLibrary(String libraryName, InputStream in, boolean loadModel) throws LibraryException {
		
		Instances train = null;
		int cnt = 0;
		int error = 0;
		String libName = null;
		String errorStr = null;
		String gestureName = null;
		Instance inst = null;
		int[] values = null;
		Gesture g = null;
		Library library = null;
		String query;
		boolean rollback = true;
		
		Hashtable<String, Gesture> loadedGestures = new Hashtable<String, Gesture>();
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		try {			
			error = 1;
			ObjectInputStream ois = new LibraryInputStream(in);
			train = (Instances) ois.readObject();
			
			if(libraryName == null)
				libName = train.relationName();
			else
				libName = libraryName;
			
			train.setClassIndex(train.numAttributes()-1);			
			
			query = "INSERT INTO LIBRARY ( NAME ) VALUES ('"+libName.replace("'", "''")+"')" ;		
			cnt = db.executeNRQuery(query);
			
			if(cnt == 0)
			{
				throw new LibraryException("The library already exists");
			}
			library = new Library(libName);
			
			List<String> gestureNames = Gesture.getAvailableGestures();
			
			Enumeration<Instance> i = train.enumerateInstances();
			while (i.hasMoreElements()) {
				inst = i.nextElement();
				gestureName = inst.stringValue(train.numAttributes()-1);
				
				if(gestureNames.contains(gestureName))	
					throw new LibraryException("The gesture name \""+gestureName+"\" in the library is already used in the database");
				
				values = new int[train.numAttributes()-1];
				for(int j = 0; j<train.numAttributes()-1;j++)
					values[j] = (int)inst.value(j);

				Handshape h = new Handshape(values);

				g = loadedGestures.get(gestureName);

				if(g == null)
				{
					g = new Gesture(gestureName);
					g.addSample(h);
					library.addGesture(g);
					loadedGestures.put(gestureName, g);
				}
				else
				{
					g.addSample(h);
				}
			}
			
			if(loadModel)
			{
				error = 2;
				library.SMOClassifier = (SMO) ois.readObject();		
				if(library.SMOClassifier != null)
				{
					library.saveModel();
					query = "UPDATE LIBRARY SET DIRTY = FALSE WHERE NAME = '"+libName.replace("'", "''")+"'";
					db.executeNRQuery(query);
					
					library.test = new Instances(train,0);
				}
			}
			train = null;
			rollback = false;
		}
		catch (IOException e) {
			if(error == 1) {
				errorStr = "library data samples";						
				LibraryException ex = new LibraryException("Error in the library file while loading the "+errorStr+" : \n"+e.getMessage()); 
				ex.initCause(e);								
				throw ex;
			}
			else if(error == 2) {				
				rollback = false;
				query = "UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME = '"+libName.replace("'", "''")+"'";
				db.executeNRQuery(query);
			}
		} catch (Handshape.HandshapeException e) {
			throw new LibraryException("Library load error",e);
		} catch (Gesture.GestureException e) {
			throw new LibraryException("Library load error: ",e);
		} catch (ClassNotFoundException e) {
			throw new LibraryException("Unexpected exception",e);
		} finally {
			if(rollback && library != null) {				
				for(Gesture toBeDeleted : library.getGestures())
					Gesture.deleteGesture(toBeDeleted);				
				Library.deleteLibrary(library);
			}
		}
		return library;
	}	
	
    /**
     * Load existing library by HCI-DB Library name.
     *
     * @param libName the library name
     * @return the library
     * @throws LibraryException the library exception
     */
    public static Library loadLibrary(String libName) throws LibraryException {
    	
		Library library = null;

		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		library = new Library(libName);
		
		String query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+libName.replace("'", "''")+"'";			
		Object rs = db.executeSRQuery(query);
		if(rs != null) {
			boolean dirty = new Boolean( rs.toString() );
			if(!dirty) {
				library.loadModel();
				library.loadTrainingDataSet();
				library.train = null;
			}
		}
		else
			throw new LibraryException("There is no library with this name");

		return library;	
	}
	
    /**
     * Creates the library.
     *
     * @param name the library name
     * @return the library just created
     * @throws LibraryException the library exception
     */
    public static Library createLibrary(String name) throws LibraryException {
		
		int cnt = 0;
		Library library = null;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		library = new Library(name);
		String query = "INSERT INTO LIBRARY (NAME) VALUES ('"+name.replace("'", "''")+"')";
		cnt = db.executeNRQuery(query);
		
		if(cnt == 0)
			throw new LibraryException("The library already exists");
		
		return library;
	}
		
	/**
	 * Load model.
	 *
	 * @throws LibraryException 
	 * 		  If the model could not be loaded
	 */
	private void loadModel() throws LibraryException {
				
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		byte[] classifierAsByte = null;
		ByteArrayInputStream bais;			
		ObjectInputStream ois;
				
		if(name != null) {
			try {
				
				String query = "SELECT MODEL FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";
				Object rs = db.executeSRQuery(query);
				if(rs != null) {
					Blob b = (Blob) rs;
					classifierAsByte = b.getBytes(1L,(int)b.length());			
			        bais = new ByteArrayInputStream(classifierAsByte);						        
			        ois = new LibraryInputStream(bais);						        
			        SMOClassifier = (SMO) ois.readObject();
				}
			} catch (SQLException e) {
				throw new LibraryException("Error loading library model",e);
			} catch (ClassNotFoundException e) {
				throw new LibraryException("Error loading library model",e);
			} catch (IOException e) {
				throw new LibraryException("Error during loading the classifier object  : \n"+e.getMessage());
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Sets the name of the library.
	 *
	 * @param newName the new library name
	 * @throws LibraryException 
	 * 		If a library with the same name already exists
	 */
	public void setName(String newName) throws LibraryException {
		int cnt = 0;
		String oldName = null;
		String query;
				
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		if(name != null) {			
			query = "UPDATE LIBRARY SET NAME = '"+newName.replace("'", "''")+"' WHERE NAME = '"+name.replace("'", "''")+"'";
			cnt = db.executeNRQuery(query);
			if(cnt == 0)
				throw new LibraryException("Library already exists");
			oldName = name;
			name = newName;
			query = "UPDATE GESTURELIBRARY SET LIBRARYNAME = '"+newName.replace("'", "''")+"' WHERE LIBRARYNAME = '"+oldName.replace("'", "''")+"'";
			db.executeNRQuery(query);
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Gets the library name.
	 *
	 * @return The library name
	 * @throws LibraryException 
	 * 			If the library was previously deleted
	 */
	public String getName() throws LibraryException {
		if(name != null)
			return name;
		throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Adds a {@link Gesture} to the library and sets the 
	 * dirty bit to <code>TRUE</code>.
	 *
	 * @param gesture 			The gesture to add
	 * @throws LibraryException 
	 * 			If the library was deleted
	 * @throws Gesture.GestureException 
	 * 		
	 * @see #removeGesture(Gesture)
	 */
	public void addGesture(Gesture gesture) throws LibraryException, Gesture.GestureException {
		String gestureName = null;
		String query;
		int cnt = 0;
		Object rs = null;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		if(name != null) {
			gestureName = gesture.getName();
			query = "SELECT COUNT(1) FROM GESTURE WHERE NAME = '"+gestureName.replace("'", "''")+"'";
			rs = db.executeSRQuery(query);
			
			if(rs != null) {
				cnt = Integer.parseInt( rs.toString() );
				if(cnt != 0) {
					query = "INSERT INTO GESTURELIBRARY ( LIBRARYNAME, GESTURENAME ) VALUES ('"+name.replace("'", "''")+"','"+gestureName.replace("'", "''")+"')";
					db.executeNRQuery(query);
					updated = true;
					query = "UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME = '"+name.replace("'", "''")+"'";
					db.executeNRQuery(query);
				}
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Removes an existing {@link Gesture} from the library and sets the 
	 * dirty bit to <code>TRUE</code>.
	 *
	 * @param gesture 			The gesture to remove
	 * @throws LibraryException 
	 * 			If the library was previously deleted
	 * @throws Gesture.GestureException 
	 * 		
	 * @see #addGesture(Gesture)
	 */
	public void removeGesture(Gesture gesture) throws LibraryException, Gesture.GestureException {
		String gestureName = null;
		String query;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		if(name != null) {
			gestureName = gesture.getName();
			query = "DELETE FROM GESTURELIBRARY WHERE LIBRARYNAME = '"+name.replace("'", "''")+"' AND GESTURENAME = '"+gestureName.replace("'", "''")+"'";
			db.executeNRQuery(query);
			updated = true;
			query = "UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME = '"+name.replace("'", "''")+"'";
			db.executeNRQuery(query);
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Removes all {@link Gesture}s from the library and sets the 
	 * dirty bit to <code>TRUE</code>.
	 * 
	 * @throws LibraryException 
	 * 			If the library was previously deleted
	 * 
	 */
	public void removeAllGestures() throws LibraryException {
		String query;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			query = "DELETE FROM GESTURELIBRARY WHERE LIBRARYNAME = '"+name.replace("'", "''")+"'";
			db.executeNRQuery(query);
			updated = true;
			query = "UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME = '"+name.replace("'", "''")+"'";
			db.executeNRQuery(query);
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Interprets a {@link Handshape} by giving back the most probable {@link Gesture} 
	 * as a {@link GestureProbability}.
	 *
	 * @param h The handshape to interpret
	 * @return The result as a {@link GestureProbability}
	 * @throws LibraryException 
	 * 		If the library was previously deleted, if the model needs rebuilding,
	 * 		if no model was build or if there are no samples in the library
	 * 
	 * @see #interpretHandshapes(List)
	 */
	public GestureProbability interpretHandshape(Handshape h) throws LibraryException {				
		String gestureName = null;
		String query;
		double index = 0;
		double p = 0;
		int[] values;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {					
			query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";			
			Object rs = db.executeSRQuery(query);
			if(rs != null) {
				updated = new Boolean( rs.toString() );
			}

			if(SMOClassifier != null) {
				if(!updated) {
					try {						
						Instance inst = new Instance(test.numAttributes());
						int i = 0;							
						values = h.toArray();
						for(int j : values) {
							inst.setValue(test.attribute(i), j);
							i++;
						}
	
						test.delete();
						test.add(inst);
	
						index = SMOClassifier.classifyInstance(test.instance(0));							
						gestureName = test.classAttribute().value((int)index);
						p = SMOClassifier.distributionForInstance(test.instance(0))[(int)index];
					} catch (Exception e) {
						throw new LibraryException("Error during interpreHandshape", e);
					}
				}
				else
					throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");
			}
			else
				throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");

			return new GestureProbability(new Gesture(gestureName),p);
		}
		
		throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Interprets a list of {@link Handshape}s by giving back the most probable {@link Gesture} 
	 * as an ordered list of {@link GestureProbability}s.
	 *
	 * @param data list of handshapes to interpret
	 * @return The result as an ordered list of {@link GestureProbability}
	 * @throws LibraryException 
	 * 		If the library was previously deleted, if the model needs rebuilding,
	 * 		if no model was build or if there are no samples in the library
	 * 
	 * @see #interpretHandshape(Handshape)
	 */
	public List<GestureProbability> interpretHandshapes(List<Handshape> data) throws LibraryException {
		
		List<GestureProbability> list = new ArrayList<GestureProbability>();
		Instance inst;		
		int[] values;
		Enumeration<Instance> e;
		String	query;
		double index = 0;
		double p = 0;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";			
			Object rs = db.executeSRQuery(query);
			if(rs != null) {
				updated = new Boolean( rs.toString() );
			}
			if(SMOClassifier != null) {
				if(!updated) {
					
					try {
						test.delete();
						
						for(Handshape h : data) {
							inst = new Instance(test.numAttributes());
							int i = 0;							
							values = h.toArray();
							for(int j : values) {
								inst.setValue(test.attribute(i), j);
								i++;
							}
							test.add(inst);
						}		
						
						e = test.enumerateInstances();
						while (e.hasMoreElements()) {
							Instance currInst = e.nextElement();
							index = SMOClassifier.classifyInstance(currInst);							
							String g = test.classAttribute().value((int)index);
							p = SMOClassifier.distributionForInstance(currInst)[(int)index];
							list.add(new GestureProbability(new Gesture(g),p));
						}
					} catch (Exception ex) {
						throw new LibraryException("Error during interpretHandshapes", ex);
					}
				}
				else
					throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");
			}
			else
				throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");
		}
		else
			throw new LibraryException("Library was deleted");

		return list;				
	}
	
	/**
	 * Retrieves the list of the gestures belonging to this library.
	 *
	 * @return the gestures' list
	 * @throws LibraryException 
	 * 			If the library was previously deleted
	 */
	public List<Gesture> getGestures() throws LibraryException {
		List<Gesture> gestures = new ArrayList<Gesture>();
		Vector<Object> result = new Vector<Object>();
		String query;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			
			query = "SELECT GESTURENAME FROM GESTURELIBRARY WHERE LIBRARYNAME = '"+name.replace("'", "''")+"'";
			result = db.executeRQuery(query);
			
			if(result != null) {
				for(Object r : result)
					gestures.add(new Gesture(r.toString()));
			}
		}
		else
			throw new LibraryException("Library was deleted");
		
		return gestures;		
	}
	
	/**
	 * Loads the training data set.
	 * @throws LibraryException 
	 * 			if the library is not present in the DB or there is an
	 * 			Unexpected error during the {@link Instances} creation
	 */
	private void loadTrainingDataSet() throws LibraryException {					
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");
		
		String query;
		
		if(name != null) {
			try {
				
				instanceQuery = new InstanceQuery();
				instanceQuery.setDatabaseURL(db.getDataBaseURL());				
				instanceQuery.setUsername("");
				instanceQuery.setPassword("");				
				query = "SELECT THUMBX,THUMBY,THUMBZ,INDEXX,INDEXY,INDEXZ,MIDDLEX,MIDDLEY,MIDDLEZ,RINGX,RINGY,RINGZ,PINKYX,PINKYY,PINKYZ,WRISTX,WRISTY,WRISTZ,NAME FROM GESTURE, GESTURELIBRARY WHERE LIBRARYNAME = '"+name.replace("'", "''")+"' AND GESTURENAME = NAME ";				
				instanceQuery.setQuery(query);
				
				train = instanceQuery.retrieveInstances();		
				
				train.setClassIndex(train.numAttributes()-1);				
				train.setRelationName(name);
				test = new Instances(train,0);				
			} catch (Exception e) {
				throw new LibraryException("Unexpected error", e);				
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Builds the model without using a {@link LibraryBuildModelListener} listener.
	 *
	 * @throws LibraryException 
	 * 			If the library was previously deleted, there are not
	 * 			at least two samples to learn the model from or two distinct gestures 
	 * 			or if any error occurred during the model building
	 * 
	 * @see #buildModel(LibraryBuildModelListener)
	 */
	private void buildModel() throws LibraryException {
		
		int classIndex = 0;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			try {								
				loadTrainingDataSet();				
				classIndex = train.numAttributes() - 1;
				if(train.numInstances() > 1 && train.numDistinctValues(classIndex) > 1) {
					SMOClassifier = new SMO();
					SMOClassifier.setOptions(Utils.splitOptions("-C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -M -V -1 -W 1 -K \"weka.classifiers.functions.supportVector.Puk -C 250007 -O 1.0 -S 1.0\""));					
					SMOClassifier.buildClassifier(train);					
					saveModel();
				}
				else
					throw new LibraryException("Number of gestures or samples too low");
				
				String query = "UPDATE LIBRARY SET DIRTY = FALSE WHERE NAME = '"+name.replace("'", "''")+"'";
				db.executeNRQuery(query);
				train = null;
				updated = false;
				modelRebuilt = true;			
			} catch (LibraryException e) {
				throw e;
			} catch (Exception e) {
				throw new LibraryException("Error during buildModel",e);
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Builds the model using a {@link LibraryBuildModelListener} listener.
	 *
	 * @param l listener the communication with the client should occur over
	 * @throws LibraryException 
	 * 			If the library was previously deleted, there are not
	 * 			at least two samples to learn the model from or two distinct gestures
	 * 			or if any error occurred during the model building
	 * 
	 * @see #buildModel()
	 */
	public void buildModel(LibraryBuildModelListener l) throws LibraryException {
		
		int classIndex = 0;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			try {							
				loadTrainingDataSet();				
				classIndex = train.numAttributes() - 1;
				if(train.numInstances() > 1 && train.numDistinctValues(classIndex) > 1) {
					SMOClassifier = new SMO();
					SMOClassifier.setOptions(Utils.splitOptions("-C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -M -V -1 -W 1 -K \"weka.classifiers.functions.supportVector.Puk -C 250007 -O 1.0 -S 1.0\""));					
					SMOClassifier.addBuildModelListener(l);
					SMOClassifier.buildClassifier(train,name);		
					SMOClassifier.removeBuildModelListener(l);
					saveModel();
				}
				else
					throw new LibraryException("Number of gestures or samples too low");
				
				String query = "UPDATE LIBRARY SET DIRTY = FALSE WHERE NAME = '"+name.replace("'", "''")+"'";
				db.executeNRQuery(query);
				
				train = null;
				updated = false;
				modelRebuilt = true;	
			} catch (LibraryException e) {
				throw e;
			} catch (Exception e) {
				throw new LibraryException("Error during buildModel",e);
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Saves the model.
	 * 
	 * @throws LibraryException
	 * 			If the library was previously deleted or unexpected error occurred while
	 * 			saving the model
	 */
	private void saveModel() throws LibraryException {		
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			try {				
				String query = "UPDATE LIBRARY SET MODEL = ? WHERE NAME = '"+name.replace("'", "''")+"'";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(SMOClassifier);				
				byte[] classifierAsBytes = baos.toByteArray();	   			   	    		
				db.manipulateBlobDataType(query,classifierAsBytes);				
			} catch (IOException | SQLException e) {
				throw new LibraryException("Error during saving the classifier object : \n"+e.getMessage());
			}
		}
		else
			throw new LibraryException("Library was deleted");	
	}
	
	/**
	 * Saves library to the given {@link File}
	 * 
	 * @param f the file where to store the library
	 * @param saveModel if <code>true</code> then save the model as well
	 * @throws LibraryException 
	 * 			if the {@link File} does not exist
	 */
	public void saveLibrary(File f, boolean saveModel) throws LibraryException {
		try (OutputStream out = new FileOutputStream(f)) {
			saveLibrary(out, saveModel);
		} catch (FileNotFoundException e) {
			throw new LibraryException("The system cannot find the file "+f.getAbsolutePath());
		} catch (IOException e) {
			throw new LibraryException("Error closing the file "+f.getAbsolutePath(), e);
		}	
	}
	
	/**
	 * Saves the library to the given {@link OutputStream}
	 * @param out the OutputStream to write library to
	 * @param saveModel if <code>true</code> then save the model as well
	 * @throws LibraryException If the library was previously deleted or unable to write
	 * 			to the {@link OutputStream}
	 */
	public void saveLibrary(OutputStream out, boolean saveModel) throws LibraryException{
		
		Object rs = null;
		String query;
		int error = 0;
		String errorStr = null;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");

		if(name != null) {
			loadTrainingDataSet();
			try {	
				error = 1;
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(train);
				if(saveModel) {
					error = 2;
					query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";
					rs = db.executeSRQuery(query);
					if(rs != null) {
						updated = new Boolean( rs.toString() );
						if(!updated) {
							oos.writeObject(SMOClassifier);
						}	
					}
				}
			}
			catch (IOException e) {
				if(error == 1)
					errorStr = "library data samples";						
				else if(error == 2)
					errorStr = "library model";						
				throw new LibraryException("Error while saving the "+errorStr+" : \n"+e.getMessage());
			}
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
	/**
	 * Delete an existing (saved) library from the DB.
	 * This Library object is then marked as not existing and any following call on
	 * a deleted {@link Library} throws a {@link LibraryException} exception.
	 *
	 * @param lib
	 *            the {@link Library} object to delete
	 */
	public static void deleteLibrary(Library lib) {		
		
		String query;
		String libName = null;
				
		try {
			libName = lib.getName();
			DBInterface db = getDBInterface();
			if(db != null) {
				query = "DELETE FROM GESTURELIBRARY WHERE LIBRARYNAME = '"+libName.replace("'", "''")+"'";
				db.executeNRQuery(query);
				query = "DELETE FROM LIBRARY WHERE NAME = '"+libName.replace("'", "''")+"'";
				db.executeNRQuery(query);
				lib.name = null;
			}
		} catch (LibraryException e) { }
	}
		
	/**
	 * Evaluates the quality of the model by correlating the 
	 * {@link List}s of {@link Handshape}s with the {@link List} of gestures names.
	 *
	 * @param data The list of handshapes
	 * @param expectedGestures The list of gestures
	 * @return the {@link ModelEvaluation}
	 * @throws LibraryException 
	 * 		If the library was previously deleted, if one {@link Handshape} does not have 
	 * 		a {@link Gesture} associated or if there are two {@link List}s of different length
	 * 		or if the model is not ready to be evaluated
	 */
	public ModelEvaluation evaluateModel(List<Handshape> data, List<String> expectedGestures) throws LibraryException {
		
		int[] values;
		Instance inst;
		int i = 0, k = 0;
		String query;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");	
		
		if(name != null) {
			if(data.size() == expectedGestures.size()) {
				query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";			
				Object rs = db.executeSRQuery(query);	
				if(rs != null) {
					updated = new Boolean( rs.toString() );
					if(SMOClassifier != null) {
						if(!updated) {
							try {								
								Instances header = test;
								loadTrainingDataSet();
								eval = new Evaluation(train);
								train = null;
								test = header;
								test.delete();
								
								for(Handshape h : data) {										
									inst = new Instance(test.numAttributes());
									i = 0;
									values = h.toArray();
									for(int k1 : values) {
										inst.setValue(test.attribute(i), k1);									
										i++;
									}									
									inst.setValue(test.attribute(i),expectedGestures.get(k));
									test.add(inst);
									k++;
								}								
								eval.evaluateModel(SMOClassifier, test);								
							} catch (Exception e) {
								throw new LibraryException("Error during evaluateModel", e);
							}
						}
						else
							throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");
					}
					else
						throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");	
				}
			}
			else
				throw new LibraryException("Array out of bounds exception");
		}
		else
			throw new LibraryException("Library was deleted");
		
		return new ModelEvaluation(eval);
	}
	
	/**
	 * Returns the probabilities distribution among the {@link Gesture}s 
	 *
	 * @param h The handshape to interpret
	 * @return the probability distribution for the given handshape
	 * @throws LibraryException 
	 * 		If the library was previously deleted, or the model needs rebuilding,
	 * 		or no model was build or there are no samples in the library
	 * 
	 * @see #interpretHandshape(Handshape)
	 * @see #interpretHandshapes(List)
	 */
	public List<GestureProbability> getHandshapeDistribution(Handshape h) throws LibraryException {				
		
		String query;
		int[] values;
		int i = 0;
		
		List<GestureProbability> handshapeDist = new ArrayList<GestureProbability>();		
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");	
		
		if(name != null) {
			query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";							
			Object rs = db.executeSRQuery(query);
			if(rs != null) {
				updated = new Boolean( rs.toString() );
				if(SMOClassifier != null) {
					if(!updated) {
						try {
							Instance inst = new Instance(test.numAttributes());
							i = 0;							
							values = h.toArray();
							for(int j : values) {
								inst.setValue(test.attribute(i), j);
								i++;
							}
	
							test.delete();
							test.add(inst);
														
							double[] dist = SMOClassifier.distributionForInstance(test.firstInstance());
							i = 0;
							for (double d : dist) {
								handshapeDist.add( new GestureProbability( new Gesture(test.classAttribute().value(i)) ,d) );
								i++;
							}
						} catch (Exception e) {
							throw new LibraryException("Error during getHandshapeDistribution", e);
						}
					}
					else
						throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");
				}
				else
					throw new LibraryException("The model is not synchronized with the training instances. Rebuild the model");	
			}
		}
		else
			throw new LibraryException("Library was deleted");

		return handshapeDist;
	}
		
	/**
	 * Gets the names of the available libraries
	 * 
	 * @return The available libraries
	 */
	public static List<String> getAvailableLibraries() {
		List<String> availableLibraries = new ArrayList<String>();
		Vector<Object> libraries = new Vector<Object>();
		String query;
		
		DBInterface db = getDBInterface();
		try {
			if(db == null)
				throw new LibraryException("No Database connection");
			
			query = "SELECT DISTINCT NAME FROM LIBRARY";
			libraries = db.executeRQuery(query);
			
			for(Object g : libraries)
				availableLibraries.add(g.toString());
		}
		catch (LibraryException e) {}
		return availableLibraries;
	}
	
	/**
     * Retrieves the Library name from the File and returns it.
     * 
     * @param f The Library file
     * 
     * @return The Library name
     */
    public static String getLibraryName(File f)
    {
    	String libName = null;
		if(f.getName().contains("."))
			libName = f.getName().substring(0, f.getName().indexOf("."));
    	else
			libName = f.getName();
		return libName;
    }
    
    /**
     * Checks if two libraries are equal by looking first at the name 
     * and then by comparing the sets of gestures
     * 
     * @param o The library to be compared with
     * 
     * @return {@code true} if the libraries are equal, {@code false} otherwise
     * 
     * @see #getGestures()
     */
    @Override
    public boolean equals(Object o)
    {
    	if (!(o instanceof Library))
    		return false;
    	Library l = (Library) o;
    	List<Gesture> l1 = new ArrayList<Gesture>();
    	List<Gesture> l2 = new ArrayList<Gesture>();
    	boolean equals = false;
    	
    	try {    	
	    	if(!getName().equals(l.getName()))
	    		return false;
	    	
	    	l1 = getGestures();
	    	l2 = l.getGestures();
	    	
	    	if(l1.size() != l2.size())
	    		return false;
	    	
	    	for(Gesture g1 : l1) {
	    		equals = false;
	    		for(Gesture g2 : l2) {
	    			if(g1.equals(g2)) {
	    				equals = true;
	    				break;
	    			}
	    		}
	    		if(!equals)
	    			return false;
	    	}
    	} catch (LibraryException e) {
			return false;
		}
    	
    	return true;
    }
    
    /**
     * Checks if the model is synchronized with the training set
     * 
     * @return {@code true} if the model is synchronized, {@code false} if the 
     * dirty bit is {@code TRUE} or no model is present
     * 
     * @throws LibraryException
     * 			If there is no database connection or the library was deleted
     */
    public boolean isModelSynchronized() throws LibraryException {
    	
    	String query;
    	
    	Object rs = null;
		
		DBInterface db = getDBInterface();
		if(db == null)
			throw new LibraryException("No Database connection");	
		
		if(name != null) {
			query = "SELECT DIRTY FROM LIBRARY WHERE NAME = '"+name.replace("'", "''")+"'";			
			rs = db.executeSRQuery(query);
			
			if(rs != null) {
				updated = new Boolean( rs.toString() );
				
				if(SMOClassifier != null) {				
					if(!updated)
						return true;
					return false;
				}
				return false;
			}
			return false;
		}
		else
			throw new LibraryException("Library was deleted");
	}
	
    /**
     * The Class LibraryException.
     */
	public static class LibraryException extends Exception {
		
		private static final long serialVersionUID = -7776648901766941170L;		

		/**
		 * Instantiates a new library exception.
		 *
		 * @param msg the exception message
		 */
		public LibraryException(String msg) {
			super(msg);
		}
		
		/**
		 * Instantiates a new library exception.
		 *
		 * @param msg the exception message
		 * @param cause the cause of the exception
		 */
		public LibraryException(String msg, Throwable cause)
		{
			super(msg, cause);
		}
	}
	
	/**
	 * Reads library files and stored models, resolving only the classes that they hold: Weka's
	 * and this library's, those of java.lang and java.util, and arrays of these or of primitives.
	 */
	private static class LibraryInputStream extends ObjectInputStream {
		
		LibraryInputStream(InputStream in) throws IOException {
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!desc.getName().matches("\\[*([ZBCSIJFD]|L?(weka\\.[\\w.$]+|com\\.quatebex\\.[\\w$]+|java\\.(lang|util)\\.[\\w$]+);?)"))
				throw new InvalidClassException(desc.getName(), "not a class of a library");
			return super.resolveClass(desc);
		}
	}
	
	/**
	 * Gets the DB Interface.
	 *
	 * @return the DB interface
	 */
	protected static DBInterface getDBInterface()
	{
		return DBInterface.instance;
	}
	
	/**
	 * The Class DBInterface.
	 */
	protected static class DBInterface {
		private Statement stat;
		private Connection conn;
		
		private static final String DBURL;
		
		private static final DBInterface instance;
		
		static {
			Properties p = new Properties();
			String result = null;
			try
			{
				File f = new File("." + File.separator + "DatabaseUtils.props");
				if(f.exists())
				{
					InputStream source = new FileInputStream(f);
					p.load(source);
					source.close();
				}
				result = p.getProperty("jdbcURL", "jdbc:h2:db/AcceleGlove");
			}
			catch(java.io.IOException e)
			{
			}
			InputStream source = ClassLoader.getSystemResourceAsStream("DatabaseUtils.props");
			if(source != null)
			{
				try
				{
					p.load(source);
					source.close();
					result = p.getProperty("jdbcURL", result);
				}
				catch(java.io.IOException e)
				{
				}
			}
			result = System.getProperty("jdbcURL", result);
			if(result == null)
			{
				result = "jdbc:h2:db/AcceleGlove";
			}
			DBURL = result;
		}
		
		static
		{
			DBInterface i = null;
			try
			{
				i = new DBInterface();
			}
			catch(Exception e)
			{
				Logger.getLogger(DBInterface.class.getName()).log(Level.SEVERE, "Error creating database connection", e);
			}
			instance = i;
		}
		
		/**
		 * Instantiates a new db interface.
		 *
		 * @throws Exception the exception
		 */
		private DBInterface() throws Exception {
			Class.forName("org.h2.Driver");
			conn = DriverManager.getConnection(DBURL,"","");
			stat = conn.createStatement();
			stat.execute("RUNSCRIPT FROM 'classpath:/com/quatebex/schema.sql'");
		}
		
		/**
		 * Execute non returning statement.
		 *
		 * @param query the query
		 * @return the count of the insertions
		 */
		protected synchronized int executeNRQuery(String query) {
			int cnt = 0;
			try {
				cnt = stat.executeUpdate(query);
			} catch (SQLException e) {
			}
			return cnt;			
		}
		
		/**
		 * Execute returning statement.
		 *
		 * @param query the query
		 * @return a vector containing the requested elements of this relation
		 */
		protected synchronized Vector<Object> executeRQuery(String query) {
			int columnCnt = 0;
			Vector<Object> row = new Vector<Object>();
			Vector<Object> result = new Vector<Object>();
			ResultSet rs;
			
			try {
				stat.execute(query);
				rs = stat.getResultSet();
				if(rs != null) {
					columnCnt = rs.getMetaData().getColumnCount();
					if(columnCnt == 1) {
						while(rs.next()) {
							result.add(rs.getObject(1));
						}
					}
					else if(columnCnt > 1) {
						while(rs.next()) {
							row = new Vector<Object>();
							for(int i = 1;i<columnCnt+1;i++) {
								row.add(rs.getObject(i));
							}
							result.add(row);
						}
					}
				}
			} catch (SQLException e) {
			}
			return result;
		}
		
		/**
		 * Execute returning statement with single result.
		 *
		 * @param query the query
		 * @return an object containing the requested elements of this relation
		 */
		protected synchronized Object executeSRQuery(String query) {
			Object result = null;
			ResultSet rs;
			
			try {
				stat.execute(query);
				rs = stat.getResultSet();
				if(rs != null) {
					while(rs.next()) {
						result = rs.getObject(1);
					}
				}
			} catch (SQLException e) {
			}
			return result;
		}
		
		/**
		 * Manipulates a query containing a byte stream
		 *
		 * @param query the query
		 * @param objectBytes the content object byte stream
		 * @throws SQLException if the statement fails
		 */
		protected synchronized void manipulateBlobDataType(String query, byte[] objectBytes) throws SQLException {
			ByteArrayInputStream bais;
					        
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				bais = new ByteArrayInputStream(objectBytes);
			    ps.setBinaryStream(1, bais, objectBytes.length);
			    ps.executeUpdate();
			}
		}	
		
		/**
		 * Closes this DB interface.
		 */
		public synchronized void close() {
			try {
				stat.close();
				conn.close();
			} catch (SQLException e) {}
		}
		
		/**
		 * Gets the data base URL.
		 *
		 * @return the data base URL
		 */
		protected String getDataBaseURL() {
			return DBURL;
		}
		
	}
	
}
