package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class will be used for validating the registration code  when the  data is to be
 * viewed.
 */
final class RegCodeDecoder
{

    /**
     * Debug output goes to standard out; the field is set only through the constructor.
     */
    private boolean verbose = false;         //if verbose is true print out messages for debugging.

     //variables
    private String baseMap;
    private int base;
    /**
     * Keys are decimal strings "0" to base-1 and values are single characters of baseMap.
     */
    private Hashtable baseTable;             //for converting from base ten values to digits of the configured base.
    /**
     * This is the inverse of baseTable. If baseMap repeats a character, the later index wins here.
     */
    private Hashtable reverseTable;          //for converting digits of the configured base back to base ten values
    /**
     * This holds the code without separators or check digit, as left by splitRegCode. It is read
     * by verifyCheckDigit and decodeToDecimal.
     */
    private String registrationCode;         //After replacing the buffer fills
    private String scrambleMap;              //is retrieved from the property file
    private String mathOps;                  //from the property file
    /**
     * '#' takes one code character, '^' marks the check digit and '[' starts the optional tail.
     * Any other character is a separator that is skipped.
     */
    private String regFormat;                //e.g."^-#####-#####-#####[-#]
    private String seedCombo;

    private int seedLength = 30;            //default is 30
    private int constantLength = 3;         //default is 3
    private int sequenceLength = 3;
    private int exponent;
    private int modulus;
    private int hashValue;

    private int asciiDigits;
    /**
     * This is the base-ten form of registrationCode as a digit string, so it is not limited by int
     * or long range.
     */
    private String decimalNumber;

    //variables getting populated after each operation.
    int[] numbers;
    /**
     * This is true only when MATH held exactly one token per number. extractSeedFields runs only
     * in that case.
     */
    private boolean opsValid;
    private int numberCount;

    //output variables
    private String userSeed;
    private String constant;
    private String sequence;
    private Date date;
    private String name;
    private String email;
    private String organisation;

    private String checkDigit;
    private boolean verified = false;

    /**
     * Constructor which parses a configuration string and creates a decoder
     *
     * @param b      The boolean verbose to print debug messages
     * @param config The configuration properties for RegCode generation from Supplier toolkit
     */
    public RegCodeDecoder(boolean b, String config)
    {

        verbose = b;
        //parse the configuration string
        parseConfig(config);
    }

    @SuppressWarnings({"unchecked"})
    private void parseConfig(String config)
    {
        Hashtable props = parseKeyValues(config);
        applyConfig(props);
    }

    /**
     * Parse a set of key-value pairs separated by '%'.
     *
     * @param config
     * @return A map of key-value pairs parsed from the config string
     */
    public Hashtable parseKeyValues(String config)
    {
        // Entries with an empty value are never stored. A pair without ':' is reported and
        // skipped.
        Hashtable props = new Hashtable();
        StringTokenizer st = new StringTokenizer(config, "%");

        String key = null;
        String s = null;

        if (verbose)
            System.out.println(config);

        while (st.hasMoreTokens())
        {
            try
            {
                s = st.nextToken();
                // When there is no ':' the index is -1, so the substring throws and the catch
                // below skips the token.
                int index = s.indexOf(':');
                key = s.substring(0, index);                //key
                s = s.substring(index + 1, s.length());   //value
                // An empty value stops parsing altogether, so every later pair in the string is
                // dropped, not only this one.
                if (s == null || s.equals(""))
                    break;

                if (verbose)
                {
                    System.out.println("The key is " + key + " The value is " + s);
                }

                props.put(key, s);                         //fill the hashtable
            }
            catch (StringIndexOutOfBoundsException e)
            {
                System.out.println(e);
            }
        }
        return props;
    }

    /**
     * Set the attributes of this instance from the given configuration.
     * <p/>
     * Based on the config hash table
     *
     * @param config The config to apply
     */
    @SuppressWarnings({"unchecked"})
    public void applyConfig(Hashtable config)
    {
        if (verbose)
            System.out.println(config); //print the config parameters.

        //Properties of the config file are used for identifying the encryted elements in the
        //reg-code.

        seedLength = Integer.parseInt((String) config.get("SDLGTH"));     //default 30
        sequenceLength = Integer.parseInt((String) config.get("SEQL"));
        constantLength = Integer.parseInt((String) config.get("CONSTLGTH"));
        mathOps = (String) config.get("MATH");
        asciiDigits = Integer.parseInt((String) config.get("ASCDIG"));
        scrambleMap = (String) config.get("SCRMBL");
        base = Integer.parseInt((String) config.get("BASE"));
        baseMap = (String) config.get("BASEMAP");
        regFormat = (String) config.get("REGFRMT");

        seedCombo = (String) config.get("COMBO");

        exponent = Integer.parseInt((String) config.get("E"));
        modulus = Integer.parseInt((String) config.get("N"));
        hashValue = Integer.parseInt((String) config.get("H"));

        if (verbose)
        {
            System.out.println("The seed length is : " + seedLength);
            System.out.println("The sequence length is " + sequenceLength);
            System.out.println("The constant length is: " + constantLength);
        }

        //These are the tables which are used to for conversions.
        baseTable = new Hashtable();
        reverseTable = new Hashtable();

        //set up the  base tables. e.g. baseTable.put("0","H");
        for (int i = 0; i < base; i++)
        {
            String tokey = Integer.toString(i);
            String value = String.valueOf(baseMap.charAt(i));
            baseTable.put(tokey, value);
            reverseTable.put(value, tokey);
        }

        //a sanity code just for seeing if the fields are populated correctly.
        {
            if (verbose)
                System.out.println("Base Table: " + baseTable + "\nReverse Table: " + reverseTable);
        }
    }

    /**
     * This takes the full registration code which is displayed and divides it into the
     * actual registration code and the check digit.
     *
     * @param fullRegCode The full registration code as a string. This might contain some non-numeric chars.
     */
    public void splitRegCode(String fullRegCode)
    {
        if (verbose)
            System.out.println("The formatted regcode is:" + fullRegCode);
        char c;
        int count = fullRegCode.length();
        boolean checkFound = false;
        StringBuffer tempbuffer = new StringBuffer();

        //start filling the string buffer with the contents of the reg code.
        for (int i = 0; i < count; i++)
        {
            try
            {
                c = regFormat.charAt(i);                    //get next char
                if (c == '#')
                {
                    tempbuffer.append(fullRegCode.charAt(i));
                }
                else if (c == '^')                        //check digit
                {
                    checkFound = true;
                    char cd = fullRegCode.charAt(i);
                    checkDigit = String.valueOf(cd);
                }
                else if (c == '[')          //if it is optional field
                {
                    // The optional tail is handed over whole, brackets included. mergeMask strips
                    // the brackets and keeps whatever the code has beyond the mask.
                    String format=regFormat.substring(i, regFormat.length());
                    String fullCode=fullRegCode.substring(i, fullRegCode.length());
                    tempbuffer.append(mergeMask(format,fullCode));
                    break;
                }
            }
            catch (StringIndexOutOfBoundsException e)       //the format is shorter than the code:
            {                                               //append the rest of the code
                // A format that runs out before the code keeps every remaining code character
                // unfiltered, separators included.
                tempbuffer.append(fullRegCode.substring(i, count));
                break;
            }
        }

        registrationCode = tempbuffer.toString();        

        if (verbose)
            System.out.println("Registraion code is" + registrationCode);

        // With no '^' in the format, the last collected character is the check digit. An empty
        // result would make charAt(-1) throw here.
        if (checkFound == false)
        {
            //fill the checkdigit and the reg code.
            checkDigit = registrationCode.charAt(registrationCode.length() - 1) + "";
            registrationCode = registrationCode.substring(0, registrationCode.length() - 1);
        }

        if (verbose)
            System.out.println("The regcode is : " + registrationCode + " and the check digit is " + checkDigit);
    }


        /**
         * This copies code characters found at '#' positions of the bracket-free mask, then
         * appends all code characters past the mask's length.
         */
        public String mergeMask(String format,String fullCode)
     {
         String newformat=format.replaceAll("\\[","");
         newformat=newformat.replaceAll("\\]","");

         if (verbose)
             System.out.println(newformat + " "+ fullCode);

         StringBuffer retval = new StringBuffer();

         int i=0;
        for (i = 0; i < newformat.length(); i++)
        {
            if(newformat.charAt(i) == '#')
            {
                try
                {
                    retval.append(String.valueOf(fullCode.charAt(i)));
                } catch (StringIndexOutOfBoundsException e) {
                    break; // Just on that technicality that fullCode may be shorter than the format.
                }
            }
        }
        
        // i is the mask length, or the index where the code ran out. In the second case nothing
        // remains to append.
        if(i < fullCode.length())
        {
           retval.append(fullCode.substring(i, fullCode.length()));     // Append all remaining characters.
        }

        if (verbose)
            System.out.println(retval.toString());

        return retval.toString();
     }


    /**
     * Verifying the check digit for the regisrtation.
     *
     * @param regCode    Either the extracted registaration code or the whole reg code.
     * when the new regcode format has to be implemented.
     * @param checkDGT the check digit extracted. Again this could be a extension
     *                   for the new check digit method.
     */
    public void verifyCheckDigit(String regCode, String checkDGT)
    {
        //method :Start going from the right to left multiply the digits by 2,1,2,1...
        // Then sum and take the remainder by the base. 
        int tempMod = 0;
        int weight = 2;                         //start with 2 and then alternate
        String digit;
        String tempString;
        try
        {
            for (int i = regCode.length() - 1; i >= 0; i--)
            {
                digit = String.valueOf(regCode.charAt(i));

                //get the base ten value of the digit from reverse map
                String digandVal[] = new String[2];
                // A character missing from baseMap gives null here. parseInt then throws, and the
                // sum so far is kept, so such a code fails on the comparison instead of throwing.
                tempString = (String) reverseTable.get(digit);

                if (verbose)
                {
                    digandVal[0] = digit;
                    digandVal[1] = tempString;
                    System.out.println("Digit: " + digandVal[0] + "Value : " + digandVal[1]);
                }
                tempMod = tempMod + weight * Integer.parseInt(tempString);

                //change for the next digit
                if (weight == 2)
                    weight = 1;
                else
                    weight = 2;
            }
        }
        catch (NumberFormatException e)
        {
            if (verbose)
                System.out.println("Invalid reg code for the selected config Data");
        }

        // The sum is never negative, so the remainder is always a valid key of baseTable.
        tempMod = tempMod % base;
        String checkD = (String) baseTable.get(tempMod + "");

        if (verbose)
            System.out.println("The calculated check Digit is :" + checkD
                    + " and that from regcode is:" + checkDGT);

        if (checkD.equals(checkDGT))
        {
            verified = true;
            if (verbose)
                System.out.println("The check digit is verified.");
        }
        else
        {
            verified = false;
        }
    }

    /**
     * @return true if the check digit is verified
     */
    public boolean isVerified()
    {
        return verified;
    }

    /**
     * Method to convert from any non base ten  representation to base ten.
     */
    public void decodeToDecimal()
    {
        String registrationCode = this.registrationCode;//get from buffer
        int len = registrationCode.length();
        String decimalValue = "0";  //ten decimal number buffer
        String tl = String.valueOf(base);
        String tT;
        String currentvalue;

        //process digit by digit
        for (int i = len - 1, loop = 0; loop < len; loop++, i--)
        {
            //multiply by the value of the regcode digit
            tT = DecimalStrings.power(tl, loop);
            //get the equalent ten value for digit.
            currentvalue = (String) reverseTable.get(String.valueOf(registrationCode.charAt(i)));
            // DecimalStrings keeps the arithmetic in digit strings because a full code exceeds
            // long range.
            tT = DecimalStrings.multiply(tT, currentvalue);
            decimalValue = DecimalStrings.add(decimalValue, tT);
        }

        //print the number after converting the regcode from the given base to
        // Base Ten.
        if (verbose)
            System.out.println("The number after converting to base ten is" + decimalValue);
        this.decimalNumber = decimalValue;
    }

    /**
     * method to apply the arithmetic operations at several positions.
     */
    public void applyOperations()
    {
        int[] numbers = null;
        int temp;

        //step1. Fill the numbers array as per ascii digits (2 or 3) .
        if (asciiDigits == 2)
        {
            // Padding at the front keeps the slices aligned from the right, since the leading
            // value may have lost its zero during conversion.
            if ((decimalNumber.length() % 2) != 0)
                decimalNumber = "0" + decimalNumber;
            numbers = new int[decimalNumber.length() / 2];
        }
        else if (asciiDigits == 3)
        {
            if ((decimalNumber.length() % 3) != 0)
                decimalNumber = "0" + decimalNumber;
            numbers = new int[decimalNumber.length() / 3];
        }
        int start = 0;
        int end = asciiDigits;

        //step2. Fill the number array
        numberCount = 0;                              //used as a handle for tokensCount
        for (int j = 0; j < numbers.length; j++)
        {
            temp = Integer.parseInt(decimalNumber.substring(start, end));
            numbers[j] = temp;
            numberCount++;
            start = end;
            end += asciiDigits;

            if (verbose)
            {
                if (j == 0)
                    System.out.print("The decimal number is: ");
                System.out.print(numbers[j] + " ");
            }
        }
        this.numbers = numbers;

        //step3. Start to apply the arithmetic operations
        if (verbose)
            System.out.println("The arithmetic ops are." + mathOps);

        retokenize(mathOps, ",,", "");
        // The delimiter set is just ',', so ",," separates tokens just like "," and empty tokens
        // never appear.
        StringTokenizer st = new StringTokenizer(mathOps, ",");
        // The n-th token always applies to numbers[n]. More tokens than numbers would index past
        // the array.
        int i = 0;                                  //represents the position.
        int tokensCount = 0;
        while (st.hasMoreTokens())
        {
            String s = st.nextToken();
            tokensCount++;
            int k = 0, l = 32;
            try
            {
                // A token that is only the operation letter, such as "R", fails to parse here and
                // keeps operand 0.
                k = Integer.parseInt(s.substring(0, s.length() - 1));        //the number without the operation
            }
            catch (Exception e)
            {
            }
            // The last character of each token selects the operation. Unknown letters leave the
            // number unchanged but still count toward tokensCount.
            char ch = s.charAt(s.length() - 1);                     //the operation

            if (verbose)
                System.out.println("The token is :" + s + "operation is" + ch + "operand is" + k);

            switch (ch)
            {
                case 'M':                                           // Division
                    // An "M" token with operand 0 throws ArithmeticException.
                    numbers[i] = numbers[i] / k;
                    break;
                case 'S':                                            // Addition
                    numbers[i] = numbers[i] + k;
                    break;
                case 'A':                                            // Substraction
                    numbers[i] = numbers[i] - k;
                    break;
                // This swaps the two digits, for example 47 becomes 74. With three ASCII digits
                // the last digit is dropped first, so 123 becomes 12 and then 21.
                case 'R':                                            //rotate
                    if (asciiDigits == 3)
                    {
                        numbers[i] = numbers[i] / 10;
                    }

                    String tString = (numbers[i] % 10) + "" + (numbers[i] / 10) + "";
                    numbers[i] = Integer.parseInt(tString);
                    break;
            }

            if (verbose)
                System.out.println(numbers[i] + " : " + (char) numbers[i]);
            i++;
        }

        //fill the numbers here and then extract
        if (verbose)
            for (int ii = 0; ii < numbers.length; ii++)
                System.out.print(numbers[ii] + " ");

        // A count mismatch means the MATH string does not fit this code's length, and the seed
        // fields are then not extracted.
        if (numberCount != tokensCount)
            opsValid = false;
        else
            opsValid = true;
    }

    /**
     * Splits the input at the separator characters and joins the tokens again,
     * appending the expand string after each token.
     *
     * @param input      The input string
     * @param separator The separator string
     * @param expand The string to be expanded between the tokens.
     *
     * @return A retokenised string
     */
    private String retokenize(String input, String separator, String expand)
    {
        StringBuffer retval = new StringBuffer();
        StringTokenizer st = new StringTokenizer(input, separator);
        while (st.hasMoreTokens())
        {
            retval.append(st.nextToken());
            retval.append(expand);
        }
        return retval.toString();
    }

    /**
     * Extracting the user seed from  the numbers array obtained 
     */
    public void extractSeedFields()
    {
        char[] seedchas = new char[seedLength];
        char[] constant = new char[constantLength];
        char[] sequence = new char[sequenceLength];
        char[] regDate = new char[4];

        StringBuffer tempbuf = new StringBuffer();

        // Each token is a field letter followed by an index within that field. U means user seed,
        // C constant, S sequence and D the 4-character date. The i-th token takes numbers[i] as a
        // character code.
        StringTokenizer st = new StringTokenizer(scrambleMap, ",,");

        int i = 0, position = 9;                //9 is just something big
        while (st.hasMoreTokens())
        {
            try
            {
                String s = st.nextToken();

                String whichElement = s.substring(0, 1);
                tempbuf.append(String.valueOf((char) numbers[i]));

                //for getting the position
                position = Integer.parseInt(s.substring(1, s.length()));

                //place the value in the array string.charAt(i)
                if (whichElement.equals("U"))
                {
                    seedchas[position] = (char) numbers[i];
                }
                else if (whichElement.equals("C"))
                {
                    constant[position] = (char) numbers[i];
                }
                else if (whichElement.equals("S"))
                {
                    sequence[position] = (char) numbers[i];
                }
                else if (whichElement.equals("D"))
                {
                    regDate[position] = (char) numbers[i];
                }
            }
            catch (NullPointerException e) //if no elements left
            {
            }
            i++;
        }
        if (i == numberCount)
        {
            //Fill the Seed values
            userSeed = new String(seedchas);
            this.constant = new String(constant);
            this.sequence = new String(sequence);
            // The date field must be four characters. The first three give the day of year and the
            // fourth gives the year digit.
            date = parseExpiryDate(new String(regDate), ManagedLicense.getCurrentTime());

            if (verbose)
            {
                System.out.println("\nThe scrambled SEED was :" + tempbuf.toString());
                System.out.println("\nUser seed :" + new String(seedchas));
                System.out.println("Constant: " + new String(constant));
                System.out.println("Sequence :" + new String(sequence));
                System.out.println("Date :" + date);
            }
        }
    }


    /**
     * Parse the expiry date of a license.
     *
     * @param dateEncoded the encoded date: the day of the year followed by the last digit of the year,
     *                    e.g. 8 for 2008.
     * @param currentTime a Date representing the current time.
     * @return the expiry date.
     */
    private Date parseExpiryDate(String dateEncoded, Date currentTime)
    {
        /* All characters but the last give the day of the year; the fourth character is
         * the last digit of the year within the current decade. */
        Calendar ci = new GregorianCalendar();
        // The decade comes from the system clock, not from currentTime. Only the six-month check
        // below uses currentTime.
        int cy = ci.get(Calendar.YEAR);
        int dayOfYear = Integer.parseInt(dateEncoded.substring(0, dateEncoded.length() - 1));

        // Last digit of year.
        final char lastChar = dateEncoded.charAt(3);
        // The century is fixed at 20. For example, a clock year of 2013 with digit '5' gives "20"
        // + "1" + "5", which is 2015.
        final String year = "20" + String.valueOf((cy - 2000) / 10) + String.valueOf(lastChar);
        int expiryYear = Integer.parseInt(year);

        if (verbose)
            System.out.println("The year is :" + expiryYear + " and day of the year is " + dayOfYear);

        ci.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // Calendar resolves these fields only at getTime, so setting the year after the day of
        // year still places that day in expiryYear.
        ci.set(Calendar.YEAR, expiryYear);
        ci.set(Calendar.HOUR_OF_DAY, 23);
        ci.set(Calendar.MINUTE, 59);
        ci.set(Calendar.SECOND, 59);
        ci.set(Calendar.MILLISECOND, 0);
        Date expiryDate = ci.getTime();

        // A date more than six months after the current time is taken to belong
        // to the previous decade.
        GregorianCalendar day1i = new GregorianCalendar();
        day1i.setTime(currentTime);
        day1i.add(Calendar.MONTH, 6);
        Date dayi = day1i.getTime();
        // For example, with now in 2013 and digit '9', 2019 is more than six months ahead, so 2009
        // is used.
        if (dayi.before(expiryDate))
        {
            ci.add(Calendar.YEAR, -10);
            expiryDate = ci.getTime();
        }
        return expiryDate;
    }

    /**
     * The Main Function which calls all the required methods.
     *
     * @param regCode The registration code to
     */
    public void processRegCode(String regCode)
    {      //Steps:1.split the code chk the mask and more to check digit,reg code
        //      2.Verify the checkdigit as per the method.
        //      3.Decode the regcode to the base 10 representation.(step 0)
        //      5.Apply the operations as per the config file properties.
        //      6.Extract seed constant sequence and date.

        splitRegCode(regCode);

        // The later steps depend on this result. If it fails, the seed, constant, sequence and
        // date keep their previous values, which are null on a fresh decoder.
        verifyCheckDigit(registrationCode, checkDigit);

        if (isVerified())
        {
            decodeToDecimal();
            applyOperations();
            //check for the number of tokens
            if (opsValid)
                extractSeedFields();
            else
            {
            }
        }
        else
        {
        }
    }



    /**
     * @return the the user seed
     */

    public String getUserSeed()
    {
        return userSeed;
    }


    /**
     * @return the constant value in the reg code which is same as in
     *          the config file.
     */

    public String getConstant()
    {
        return constant;
    }


    /**
     * @return the sequence value in the reg code
     */

    public String getSequence()
    {
        return sequence;
    }

    /*
    * @return the date of the reg code
    */

    public Date getDate()
    {

        return date;
    }

    /**
     * @return the name used to generate the user seed
     */

    public String getName()
    {
        return name;
    }

    /**
     * @param name the name is to set for generating the user seed
     */


    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the name of the organisation
     */


    public String getOrganisation()
    {
        return organisation;
    }

    /**
     * @param organisation the org name is to set
     */

    public void setOrganisation(String organisation)
    {
        this.organisation = organisation;
    }

    /**
     * @return the email to generate user seed
     */

    public String getEmail()
    {
        return email;
    }

    /**
     * @param email sets the email address
     */

    public void setEmail(String email)
    {
        this.email = email;
    }


    /**
     * Build the user seed in order to validate the one in the registration code.
     * The seedCombo chooses the fields the seed is built from; the characters of those
     * fields are padded up to the seed length.
     */
    public String buildUserSeed()
    {

        String field1;
        // A null seedCombo throws NullPointerException here. Any combination not listed below
        // throws IllegalStateException.
        if (this.seedCombo.equals("ee"))
            field1 = this.name;
        else if(this.seedCombo.equals("en") || this.seedCombo.equals("ne"))
        {
            String name = this.name;
            String email = this.email;           
            if(this.seedCombo.equals("en"))
                field1 = name+" "+email;
            else
                field1 = email+" "+name;
        }
        else if(this.seedCombo.equals("nn"))
            field1 = this.email;
        else if(this.seedCombo.equals("hs"))
            field1 = this.organisation;
        else
        {
            throw new IllegalStateException("seedCombo doesn't specify any fields to calculate the user seed from: "+this.seedCombo);
        }

        char seedPadded[] = padSeed(field1);

        return new String(seedPadded);
    }
    
    // Only the digits 0-9 and the letters A-Z (after upper-casing) are used; they are
    // repeated until the seed is full. All other characters are ignored.
    private char[] padSeed(String field1)
    {
        final char[] retval = new char[seedLength];

        final String up = field1.toUpperCase();

        final int toPad = retval.length;

        int put = 0;

        boolean inProgress = true;
        while (put < toPad && inProgress)       // loop repetitively pulling out information if it's there.
        {
            inProgress = false;

            for (int i = 0; i < up.length(); i++)
            {
                final char c = up.charAt(i);
                if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
                {
                    if((put) < retval.length)
                    {
                        retval[put] = c;
                        put++;
                    }
                    inProgress = true;
                }
            }
        }

        return retval;
    }
    
    /**
     * Check to see if the seed built from the set fields matches the seed from the reg code.
     *
     * @return true if the generated seed matches that from the reg code
     */
    private boolean seedMatches()
    {
        boolean matchs = false;

        // userSeed is null unless processRegCode got as far as extracting the seed fields, and
        // then this comparison is false.
        String crrntSeed = buildUserSeed();
        if (crrntSeed.equals(userSeed))
            matchs = true;

        return matchs;
    }

    /**
     * A test harness mainly for debugging the code
     *
     * @param args Command line arguments
     */
    public static void main(String[] args)
    {    //here we decode a sample reg code with a sample config and validate the seed.

         String regCode="PROD-CE0NYL-QER3H-5XE9L-M80C7-EC";
        
        RegCodeDecoder rcd;

        String configFile = "SUPPLIERID:demo_supplier%E:1%N:1%H:1%COMBO:ee%SDLGTH:10%CONSTLGTH:1%CONSTVAL:F%SEQL:1%ALTTEXT:Contact support@vendor.example to " +
                "obtain your registration code%SCRMBL:D1,,D0,,C0,,U8,,U5,,U3,,U2,,S0,,U9,,U6,,U4,,D2,,U1,,D3,,U0,,U7,,%ASCDIG:2%MATH:R,,R,,R,,R,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,0A,,%BASE:30%BASEMAP:HAKTNEDQ9M0318Y65PFCJX4WLG27UR%REGFRMT:PROD-^#####-#####-#####-#####-##[-#]";
                rcd = new RegCodeDecoder(false, configFile);

        rcd.processRegCode(regCode);

        System.out.println("The User seed is:      " + rcd.getUserSeed());
        System.out.println("The constant value is: " + rcd.getConstant());
        System.out.println("The sequence number:   " + rcd.getSequence());
        System.out.println("The registration code date is: " + rcd.getDate());

        rcd.setName("user@mail.example");

        if(rcd.seedMatches())
        {
            System.out.println("Seed validated");
        }

    }
}
