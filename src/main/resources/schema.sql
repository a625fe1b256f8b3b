CREATE TABLE admin (
    Admin_ID INT PRIMARY KEY,
    Password VARCHAR(255),
    Finger_Registered_Flag INT DEFAULT 0
);

CREATE TABLE employee (
    Employee_ID INT PRIMARY KEY,
    Location_ID INT,
    Name VARCHAR(255),
    Phone_Number VARCHAR(255),
    Email VARCHAR(255),
    Img_Index INT DEFAULT 0,
    Notification_Preference INT DEFAULT 0
);

CREATE TABLE location (
    Location_ID INT PRIMARY KEY,
    Name VARCHAR(255),
    Address VARCHAR(255),
    Town VARCHAR(255),
    State VARCHAR(255),
    Zip_Code VARCHAR(255),
    Employee_Flag INT DEFAULT 0,
    Latitude VARCHAR(255),
    Longitude VARCHAR(255)
);

CREATE TABLE devices (
    Device_ID INT PRIMARY KEY,
    Device_Name VARCHAR(255),
    Device_Description VARCHAR(255),
    MAC_Address VARCHAR(255),
    Manufacturer VARCHAR(255),
    Hardware VARCHAR(255),
    Model VARCHAR(255),
    Serial_Num VARCHAR(255),
    Status VARCHAR(255),
    NFC_ID VARCHAR(255),
    Locker_Position VARCHAR(255),
    Operating_System VARCHAR(255),
    Admin_Comments VARCHAR(255),
    Borrow_Date VARCHAR(255),
    Renter INT,
    Location INT,
    Ticket_ID INT,
    Permanent INT DEFAULT 0
);

CREATE TABLE ticket (
    Ticket_ID INT PRIMARY KEY,
    Requestor INT,
    Request_Date BIGINT,
    Location INT,
    Device_ID INT,
    Status VARCHAR(255),
    Status_Date_Fields BIGINT,
    Return_Date VARCHAR(255),
    Permanent_Order INT DEFAULT 0
);
